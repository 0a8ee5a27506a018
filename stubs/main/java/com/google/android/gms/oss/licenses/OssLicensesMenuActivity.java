// Stand-in: the licences library is not served (see the class comment).
package com.google.android.gms.oss.licenses;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the open-source licences screen of play-services-oss-licenses: that library is not
 * served, so this plain activity takes its place. It shows only the title given through
 * setActivityTitle, in its action bar; it lists no licences.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String activityTitle;

    /**
     * Sets the title of the next activity that opens. Null leaves the activity's own label.
     */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
    }
}
