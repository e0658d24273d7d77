package com.galberix.app;

import static org.junit.Assert.assertEquals;

import com.galberix.app.activity.AboutUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void aboutUsOpensFromItsLayout() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(false, a.isFinishing());
    }
}
