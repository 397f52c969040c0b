package com.alnedor.cebelcamobi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.alnedor.cebelcamobi.helpers.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    @Test
    public void chosenLanguageIsKeptAndApplied() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("sl", LocaleHelper.getLanguage(ctx));
        LocaleHelper.setLocaleAndSave(ctx, LocaleHelper.LANGUAGE_ENGLISH);
        Context applied = LocaleHelper.applyLocale(ctx);
        assertEquals("en", applied.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
