package pl.elnobex.mkonferencja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import org.junit.Test;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.mkonferencja.exodus.R;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensMainActivity() {
        MainActivity main = startApp(0);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getTitle());
        assertTrue(main.drawerItems.size() > 0);
    }
}
