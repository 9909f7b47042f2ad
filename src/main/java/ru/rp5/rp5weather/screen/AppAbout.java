/*
 * Shows the about screen: a version label, a rate text whose links respond to taps, and a back
 * image that closes the activity. sendEmail opens a chooser for a mailto message to
 * AppConfig.supportEmail, with the app version put into the subject and a body from
 * buildSupportText carrying network, device and Android details.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.appinfo.NetUtils;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;

public class AppAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp5_app_about_screen);


        TextView versionTextView = findViewById(R.id.version);
        String version = getApplicationContext().getResources().getString(R.string.version) + " " + AppConfig.appVersion;


        versionTextView.setText(version);

        TextView ratingTextView = findViewById(R.id.rate);
        // LinkMovementMethod makes links inside the rate text respond to taps; without it they
        // would show but do nothing.
        ratingTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView close = findViewById(R.id.backward);

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppAbout.this.finish();
            }

            })
        ;

        Toast.makeText(this, "\u0421\u0456trus", Toast.LENGTH_LONG).show();
    }

    public String buildSupportText() {
        String network = NetUtils.getNetworkDescription(getApplicationContext());
        // Codename and SDK level joined by a dash, so a release build with codename REL on SDK 33
        // gives "REL-33".
        String android = Build.VERSION.CODENAME + "-" + Build.VERSION.SDK_INT;
        String deviceName = AppUtils.getDeviceName();

        // Header and footer are joined with no newline between them, then network and device each
        // take a line and the Android line ends the text with no trailing newline.
        String text =  getApplicationContext().getString(R.string.support_email_header);
        text += getApplicationContext().getString(R.string.support_email_footer) + "\n";

        text += network  + "\n";
        text += deviceName + "\n";
        text += android;
        return text;
    }

    public void sendEmail(View theButton) {
        // ACTION_SENDTO with a mailto URI limits the offered apps to those that handle mailto
        // links.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.supportEmail));
        i.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.support_email_subject).replace("#version", String.valueOf(AppConfig.appVersion)));
        i.putExtra(Intent.EXTRA_TEXT, buildSupportText());
        startActivity(Intent.createChooser(i, getApplicationContext().getString(R.string.send_email)));
    }
}
