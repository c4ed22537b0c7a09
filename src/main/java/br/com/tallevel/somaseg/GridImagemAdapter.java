/*
 * Adapter over the list it is given. getView builds each tile in code, an image above a date line,
 * or reuses a recycled tile by finding its two children by index. Every call starts a new Glide
 * load for the tile's photo, with an error image, full disk caching and a 15 s timeout.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import br.com.tallevel.somaseg.model.Foto;

/**
 * One tile per photo for the photo grid: the image, loaded by Glide from the same server
 * FotoFragment uses, with its date below. Tiles take no clicks; the GridView handles taps.
 */
public class GridImagemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is kept by reference; getCount and getView read it on every call.
     */
    private ArrayList<Foto> mFotos;

    public GridImagemAdapter(Context context, ArrayList<Foto> fotos) {
        this.mContext = context;
        this.mFotos = fotos;
    }

    @Override
    public int getCount() {
        return mFotos.size();
    }

    @Override
    public Foto getItem(int position) {
        return mFotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout tile;
        ImageView imagem;
        TextView dataHora;

        if (convertView == null) {
            // 120 dp converted to pixels for the image height. On a screen with density 2.0 this
            // gives 240 px.
            int alturaImagem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                    mContext.getResources().getDisplayMetrics());

            tile = new LinearLayout(mContext);
            tile.setOrientation(LinearLayout.VERTICAL);
            // AbsListView.LayoutParams because the tile's parent is the GridView.
            tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            imagem = new ImageView(mContext);
            imagem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(imagem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, alturaImagem));

            dataHora = new TextView(mContext);
            dataHora.setGravity(Gravity.CENTER);
            tile.addView(dataHora, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Reuse depends on the order of the children built above: image at index 0, text at
            // index 1. Changing that order breaks these casts.
            tile = (LinearLayout) convertView;
            imagem = (ImageView) tile.getChildAt(0);
            dataHora = (TextView) tile.getChildAt(1);
        }

        Foto foto = mFotos.get(position);
        dataHora.setText(foto.dataHora);

        // Same address as FotoFragment, so the tile and the full-screen page show the same file.
        String urlImagem = "https://www.servidor.example";
        // The error drawable is shown when the load fails or takes longer than 15000 ms.
        // DiskCacheStrategy.ALL caches both the downloaded file and the resized result.
        RequestOptions myOptions = new RequestOptions()
                .error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(15000);

        // The address is the base followed by "/" and the relative path. For "fotos/1.jpg" it
        // loads base + "/fotos/1.jpg". Loading into a recycled ImageView makes Glide cancel that
        // view's earlier request, so an old photo does not land on a reused tile.
        Glide.with(mContext)
                .load(urlImagem.concat("/" + foto.url))
                .apply(myOptions)
                .into(imagem);

        return tile;
    }
}
