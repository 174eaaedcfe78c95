/*
 * Shows an information screen with product images, purchase links and a legal-notice area.
 * onCreate finds the views and attaches click listeners. The close button opens the map screen.
 * Tapping the legal area shows a dialog that only its accept button closes. Each image or text
 * link passes a fixed address to openURL, which hands it to the system viewer.
 */
package com.lanravik.clustermoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {
    ImageButton btnClose;
    ImageView imageMotovolta;
    ImageView imageAtlantisMoto;
    TextView tvComprarMoto;
    TextView tvComprarGo;

    RelativeLayout relativePolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);


        // Assumes the theme provides an action bar; getSupportActionBar returns null otherwise,
        // and hide would then throw.
        getSupportActionBar().hide();

        btnClose = findViewById(R.id.btnClose);
        imageMotovolta = findViewById(R.id.imagemotovolta);
        imageAtlantisMoto = findViewById(R.id.imagemoto);
        tvComprarMoto = findViewById(R.id.tvcomprarmoto);
        tvComprarGo = findViewById(R.id.tvcomprargo);

        // The whole relativeData layout acts as the tap target for the legal notice.
        relativePolicy = findViewById(R.id.relativeData);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This starts a new MapsActivity with no flags and leaves this screen in place, so
                // each tap adds another map screen to the back stack.
                Intent intent = new Intent(InfoActivity.this, MapsActivity.class);
                startActivity(intent);
            }
        });

        relativePolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAlertLegalNotice(R.string.LegalNoticeTitle, R.string.LegalNoticeContent);

            }
        });
        // This image and the text link below it open the same product page.
        imageMotovolta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL("https://www.partner-brand.example/");
            }
        });
        imageAtlantisMoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL("https://www.vendor-store.example/producto/device-basic/");
            }
        });

        tvComprarMoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL("https://www.vendor-store.example/producto/device-basic/");
            }
        });
        tvComprarGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL("https://www.vendor-store.example/producto/device-lite/");
            }
        });
    }


    /**
     * Takes string resource IDs for the title and message. The button label is resolved with
     * getString.
     */
    public void showAlertLegalNotice(int titleId, int messageId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        // With cancelable set to false, the back key and touches outside the dialog do not close
        // it; only the accept button does.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.acceptLegalNotice),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog dismisses it and leaves the activity on screen.
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void openURL(String Url) {
        // ACTION_VIEW lets the system choose the app that handles the parsed link, usually a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
        startActivity(intent);
    }
}
