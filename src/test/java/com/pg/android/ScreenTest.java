/*
 * Checks the main screen's controls. These are the sport picker that needs a long press, the start
 * button that arms a run and asks before cancelling, and the logout, privacy and back actions.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pg.android.Activities.LoginActivity;
import com.pg.android.Activities.MblActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends AppTest {

    @Test
    public void longPressChoosesSportShortPressOnlyHints() {
        storeUser(false);
        MblActivity a = launch();
        Globals.actSport = Globals.SPORT.NONE;
        // Pausing and resuming redraws the screen with no sport chosen, which shows the picker.
        controller.pause().resume();
        View picker = a.findViewById(R.id.layoutSportButtons);
        assertEquals(View.VISIBLE, picker.getVisibility());

        // A plain click only shows a hint toast and leaves the sport unchanged.
        a.findViewById(R.id.btnWandern).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("BITTE LÄNGER DRÜCKEN", ShadowToast.getTextOfLatestToast());
        assertEquals(Globals.SPORT.NONE, Globals.actSport);

        // A long press picks SKI, hides the picker and shows the start button.
        a.findViewById(R.id.btnSkitour).performLongClick();
        assertEquals(Globals.SPORT.SKI, Globals.actSport);
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStart).getVisibility());
    }

    @Test
    public void longPressArmsAndCancelAsksFirst() {
        storeUser(true);
        MblActivity a = launch();
        Button start = a.findViewById(R.id.btnStart);

        // Arming sets m_bReadyToStart, relabels the button Stopp, stores the workout flag in Prefs
        // and logs the press in tGpsLog. The next tick shows the hint to move 5 m.
        start.performLongClick();
        assertTrue(Globals.m_bReadyToStart);
        assertEquals("Stopp", start.getText().toString());
        assertTrue(Prefs.getWorkoutActiv(app));
        assertEquals("1", query(Globals.currentDBLogPath, "SELECT COUNT(*) FROM tGpsLog WHERE sSIM='Startknopf gedrückt'"));
        tick(a);
        assertEquals(app.getString(R.string.msg_move_5m_to_start), ((TextView) a.findViewById(R.id.tvTime)).getText().toString());

        // A long press while armed asks first, and No keeps the run armed.
        start.performLongClick();
        dialog("Möchten Sie den Lauf wirklich abbrechen?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Globals.m_bReadyToStart);
        assertEquals("Stopp", start.getText().toString());

        // Yes cancels. The button reads Start again, the workout flag is cleared, and the button
        // is left disabled.
        start.performLongClick();
        dialog("Möchten Sie den Lauf wirklich abbrechen?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Globals.m_bReadyToStart);
        assertEquals("Start", start.getText().toString());
        assertFalse(Prefs.getWorkoutActiv(app));
        assertFalse(start.isEnabled());
    }

    @Test
    public void logoutDatenschutzAndBack() {
        storeUser(false);
        MblActivity a = launch();

        // Logout empties the stored user and password and opens the login screen for a result.
        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_LOGOUT));
        assertEquals("", Prefs.getUser(app));
        assertEquals("", Prefs.getPasswd(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        a.onOptionsItemSelected(Globals.mainMenu.findItem(MblActivity.MENU_DATENSCHUTZ));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.url_datenschutz), web.getDataString());

        // Back moves the task to the background instead of finishing the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }
}
