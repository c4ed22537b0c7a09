/*
 * Holds the sub-views of one camera card, looked up once when the row layout is inflated and then
 * reused through the view's tag, so getView doesn't search the view hierarchy on every bind.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import br.com.tallevel.somaseg.R;

public class GridCameras_CameraViewHolder {
    public LinearLayout linearLayout;
    public CardView cardView;
    public FrameLayout frameLayout;
    public TextureView frameTexture;
    public ImageView frameCamera;
    public ProgressBar frameProgress;
    public TextView nomeCamera;

    /**
     * Each field is found by id in the inflated card_view_row_camera layout; an id missing from
     * that view leaves its field null.
     */
    public GridCameras_CameraViewHolder(View view) {
        linearLayout = view.findViewById(R.id.card_view_row_camera_linear_layout);
        cardView = view.findViewById(R.id.card_view_row_camera_card_view);
        frameLayout = view.findViewById(R.id.card_view_row_camera_frame_layout);
        frameTexture = view.findViewById(R.id.card_view_row_camera_frame_texture);
        frameCamera = view.findViewById(R.id.card_view_row_camera_frame_camera);
        frameProgress = view.findViewById(R.id.card_view_row_camera_frame_progress);
        nomeCamera = view.findViewById(R.id.card_view_row_camera_nome_camera);
    }


}
