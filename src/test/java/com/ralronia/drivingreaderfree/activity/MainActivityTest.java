package com.ralronia.drivingreaderfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.ralronia.drivingreaderfree.Phone;
import com.ralronia.drivingreaderfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.install();
    }

    @Test
    public void startsFromTheManifestDisabledWithoutUpgrade() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralronia.drivingreaderfree");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertFalse(((Switch) main.findViewById(R.id.switch_toggle)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.btnUpgrade).getVisibility());
    }
}
