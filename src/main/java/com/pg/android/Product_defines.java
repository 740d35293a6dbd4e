/*
 * LoadDefines clears Globals.m_bAdmin; onOptionsItemSelected returns true for every item.
 */
package com.pg.android;

import android.view.MenuItem;

public final class Product_defines {
    public static void LoadDefines (){
        Globals.m_bAdmin = false;
    }

    public static boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
