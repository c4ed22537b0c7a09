/*
 * Shows one inspection photo. Its arguments hold the page index and the JSON array string.
 * onCreate turns the entry at that index into a URL on a fixed base address. onCreateView loads
 * that URL with Glide into imgDisplay, with an error image, caching of all data on disk and a
 * 15-second timeout. When the index or JSON is bad, mImgUrl stays null.
 */
package br.com.tallevel.somaseg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;

public class FotoFragment extends Fragment {

    public static final String ARG_PAGE = "page";

    private String mImgUrl;
    private int mPageNumber;

    /**
     * Values go in the arguments Bundle, because the framework keeps arguments when it recreates a
     * fragment.
     */
    public static FotoFragment create(int pageNumber, String urlFotos) throws JSONException {
        FotoFragment fragment = new FotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString("urlFotosInspecao", urlFotos);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The framework needs this empty constructor to recreate the fragment.
     */
    public FotoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);

        try {
            JSONArray jsonArray = new JSONArray(getArguments().getString("urlFotosInspecao"));
            String urlImagem = "https://www.servidor.example";
            // For example, ["fotos/a.jpg","fotos/b.jpg"] with page 1 gives the base address plus
            // "/fotos/b.jpg". An index past the end throws and is caught above.
            mImgUrl = urlImagem.concat("/" + jsonArray.getString(mPageNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_foto, container, false);

        ImageView mImageView = rootView.findViewById(R.id.imgDisplay);

        // A failed load, including the 15000 ms timeout, shows R.drawable.error.
        RequestOptions myOptions = new RequestOptions()
                .error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(15000);

        //Carrega a Imagem necessária
        Glide.with(this)                // passa o fragment como contexto
                .load(mImgUrl)          // link gerado com o endereço da imagem
                .apply(myOptions)       // passa o objeto de requestoptions
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mImageView);

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
