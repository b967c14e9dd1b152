// Replacement for the AppRater rating dialog library, which no registry serves: counts launches
// and, once due, asks for a star rating; a high rating opens the app's store page.
package com.kila.apprater_dialog.lars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

public class AppRater {
    public static class StarBuilder {
        private final Context context;
        private final String packageName;
        private int minimumNumberOfStars, daysToWait, timesToLaunch;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        public StarBuilder showDefault() {
            return this;
        }

        public StarBuilder minimumNumberOfStars(int stars) {
            minimumNumberOfStars = stars;
            return this;
        }

        public StarBuilder daysToWait(int days) {
            daysToWait = days;
            return this;
        }

        public StarBuilder timesToLaunch(int times) {
            timesToLaunch = times;
            return this;
        }

        public void appLaunched() {
            SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
            if (prefs.getBoolean("done", false)) return;
            long launches = prefs.getLong("launches", 0) + 1;
            long first = prefs.getLong("first", System.currentTimeMillis());
            prefs.edit().putLong("launches", launches).putLong("first", first).apply();
            if (launches >= timesToLaunch && System.currentTimeMillis() >= first + daysToWait * 86400000L) {
                showDialog(prefs);
            }
        }

        private void showDialog(final SharedPreferences prefs) {
            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            new AlertDialog.Builder(context)
                    .setTitle("Rate this app")
                    .setView(ratingBar)
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("done", true).apply();
                            if (ratingBar.getRating() >= minimumNumberOfStars) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packageName)));
                            }
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }
    }
}
