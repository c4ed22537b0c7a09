/*
 * Turns the urlFotosInspecao JSON text into Foto items, one for each index below
 * countFotosInspecao, and shows them through GridImagemAdapter. A tap passes the same JSON text
 * and count on unchanged, plus the tapped position, so FotoActivity builds its own list from them.
 */
package br.com.tallevel.somaseg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.tallevel.somaseg.model.Foto;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Grid of the inspection photos sent by InspecaoActivity (extras urlFotosInspecao, a JSON array of
 * relative paths as text, and countFotosInspecao). A tap opens FotoActivity at that photo.
 */
public class GridFotoActivity extends AppCompatActivity {

    private GridView gridFotos;
    private String urlFotosInspecao;
    private int countFotosInspecao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_foto);

        gridFotos = findViewById(R.id.grid_foto);

        urlFotosInspecao = getIntent().getStringExtra("urlFotosInspecao");
        countFotosInspecao = getIntent().getIntExtra("countFotosInspecao", 0);

        ArrayList<Foto> itensLista = new ArrayList<>();
        try {
            JSONArray jsonArrayFotos = new JSONArray(urlFotosInspecao);
            // The loop is bounded by the count extra, not the array length. With count 3 and an
            // array of 5, only 3 tiles appear. With count 5 and an array of 3, getString(3) throws
            // and the catch leaves the 3 items already added.
            for (int i = 0; i < countFotosInspecao; i++) {
                Foto foto = new Foto();
                foto.url = jsonArrayFotos.getString(i);
                // The date is left empty, so each tile's text line is blank.
                foto.dataHora = "";
                itensLista.add(foto);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        // The adapter is set even after a parse failure, with whatever items were built before it,
        // possibly none.
        gridFotos.setAdapter(new GridImagemAdapter(getApplicationContext(), itensLista));

        gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getApplicationContext(), FotoActivity.class);
                i.putExtra("urlFotosInspecao", urlFotosInspecao);
                i.putExtra("countFotosInspecao", countFotosInspecao);
                // Items are built in array order starting at 0, so the grid position is also the
                // index into the JSON array that FotoActivity receives.
                i.putExtra("position", position);
                startActivity(i);
            }
        });
    }
}
