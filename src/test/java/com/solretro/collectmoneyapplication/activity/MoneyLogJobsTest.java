/*
 * Drives the collection-records and ledger screens end to end against the stub server and the
 * local database. Each test first seeds a fresh account: payments for today are uploaded through
 * the app's HTTP client, and one payment for the previous month is written only to the local
 * store. The test then opens the records list from the device tab. It checks paging,
 * pull-to-refresh, the month picker and the ledger totals. Two helpers drain started activity
 * intents and build the matching screen: `follow` builds the next activity, and `pick` drives the
 * date dialog.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.service.CollectionJobsTest;
import com.solretro.collectmoneyapplication.utils.CollectionLogUtils;
import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.collectmoneyapplication.view.wheel.WheelView;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoneyLogJobsTest {
    /**
     * Static and pre-incremented in `seed`, so each seeded test in one JVM signs in a new account;
     * the first call yields 3011, giving the phone "13800003011".
     */
    private static int sPhone = 3010;
    private long userId;
    /**
     * Year and month of the previous calendar month, used for the locally stored earlier payment
     * and for the month picker.
     */
    private int lastYear;
    private int lastMonth;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        CollectionJobsTest.freshSingletons();
        // January wraps to month 12, and the next line moves the year back by one for that case
        // only.
        lastMonth = TimeUtil.getMonth() == 1 ? 12 : TimeUtil.getMonth() - 1;
        lastYear = TimeUtil.getMonth() == 1 ? TimeUtil.getYear() - 1 : TimeUtil.getYear();
    }

    /** Today's payments on the server (uploaded by the app), one earlier payment already stored locally. */
    private void seed(long[][] today, long earlierCents) throws Exception {
        // Each row of `today` is {type, cents}, and the type is narrowed to int for the upload.
        userId = CollectionJobsTest.signIn("1380000" + (++sPhone));
        long now = System.currentTimeMillis();
        for (int i = 0; i < today.length; i++) {
            long[] p = today[i];
            // Subtracting the index gives every uploaded payment a distinct local time, one
            // millisecond apart.
            long localTime = now - i;
            CollectionJobsTest.call(l -> new AppHttpUtils().postAddCollectionLog(1001, p[1], (int) p[0], "phone", "os", 0, localTime, l));
        }
        // One hour past the start of last month keeps the record inside that month. It goes
        // straight into the database, so only the local store knows it.
        long earlier = TimeUtil.getMonthStartTime(lastYear, lastMonth) + 3600_000L;
        seedEarlier(earlier, earlierCents);
    }

    /**
     * Consumes started intents in order and discards non-matching ones until one targets `type`,
     * then builds and sets up that activity from the intent; throws if none matches.
     */
    private static <T extends FragmentActivity> T follow(FragmentActivity from, Class<T> type) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks a month (and year) on the open DateSelectDialogFragment and confirms. */
    private static void pick(FragmentActivity a, int year, int month) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog is looked up by the tag under which the screen shows it; idling the main
        // looper first lets the pending fragment transaction commit.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DateSelectDialogFragment");
        View v = dialog.requireView();
        WheelView years = v.findViewById(R.id.wv_date_select_year);
        // The year wheel starts at the later of 2020 and six years before the current year, so the
        // index is the year's offset from that start. If the wheel starts at year Y, picking Y+2
        // sets index 2.
        years.setCurrentItem(year - Math.max(2020, TimeUtil.getYear() - 6));
        // A month of 0 or less leaves the month wheel alone, for year-only picking.
        if (month > 0) {
            ((WheelView) v.findViewById(R.id.wv_date_select_month)).setCurrentItem(month - 1);
        }
        v.findViewById(R.id.tv_date_select_ok).performClick();
    }

    /**
     * Services are started before `MainActivity` is built; the device tab's log entry then starts
     * the records screen.
     */
    private MoneyLogActivity openRecords() {
        TestEnv.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceFragment device = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("device");
        device.requireView().findViewById(R.id.ll_device_log).performClick();
        return follow(main, MoneyLogActivity.class);
    }

    private void downloadAll(MoneyLogActivity log) throws InterruptedException {
        // The click on the date label is what starts the full download here; the wait polls the
        // download-finished flag. The caller clicks the label again to open the picker.
        log.findViewById(R.id.tv_money_log_date).performClick();
        TestEnv.waitFor("download", () -> CollectionLogUtils.getInstance().isDownloadCollectionLogAllOk());
    }

    @Test
    public void recordsShowMonthFromServerMorePagesOnScrollThenAnotherMonthFromStore() throws Exception {
        // 22 payments: the first is type 2 for 300 cents, the other 21 are type 1 for 100 cents
        // each, so the day totals 300 + 2100 = 2400 cents, ¥24.
        long[][] today = new long[22][];
        for (int i = 0; i < today.length; i++) {
            today[i] = i == 0 ? new long[]{2, 300} : new long[]{1, 100};
        }
        seed(today, 4200);
        MoneyLogActivity log = openRecords();
        RecyclerView list = log.findViewById(R.id.rv_money_log);
        // 21 items: a first page of 20 records under one day header.
        TestEnv.waitFor("first page", () -> list.getAdapter().getItemCount() == 21);
        TestEnv.waitFor("month income", () -> "收入 ¥24.0".equals(text(log, R.id.tv_money_log_income)));

        // Scrolling to the bottom and then nudging up and down fires extra scroll events while the
        // second page is loading. `mStart` staying at 2 shows that only one more page was
        // requested.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
        // All 22 records plus the single header make 23 items.
        TestEnv.waitFor("second page", () -> list.getAdapter().getItemCount() == 23);
        assertEquals("no page is asked for while one loads", 2, (int) ReflectionHelpers.getField(log, "mStart"));
        assertEquals("the second page's records of the same day count in its total", "24.00", money(list, 0));

        // Pulled down, newer records go on top, newest first, under the same day's one header.
        for (long cents : new long[]{500, 700}) {
            CollectionJobsTest.call(l -> new AppHttpUtils().postAddCollectionLog(1001, cents, 1, "phone", "os", 0, System.currentTimeMillis(), l));
        }
        // The stored last-refresh time is zeroed, and the swipe layout's listener is read from its
        // field and invoked directly instead of simulating a swipe gesture.
        ReflectionHelpers.setField(log, "mOldRefreshTime", 0L);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(log.findViewById(R.id.swipe_refresh_log), "mListener").onRefresh();
        TestEnv.waitFor("newer records", () -> list.getAdapter().getItemCount() == 25);
        // Adding 500 and 700 cents raises the day header to 2400 + 1200 = 3600 cents, shown as
        // 36.00; the two new records sit above the older ones, newest first.
        assertEquals("36.00 ¥7.00 ¥5.00 ¥1.00", money(list, 0) + " " + money(list, 1) + " " + money(list, 2) + " " + money(list, 3));

        downloadAll(log);
        log.findViewById(R.id.tv_money_log_date).performClick();
        pick(log, lastYear, lastMonth);
        // Last month holds only the one locally stored payment, so the list holds one header plus
        // one record.
        TestEnv.waitFor("earlier month", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("收入 ¥42.0", text(log, R.id.tv_money_log_income));
        assertEquals(lastYear + "年" + String.format("%02d", lastMonth) + "月", text(log, R.id.tv_money_log_date));
    }

    private static String money(RecyclerView list, int position) {
        // Scrolling and then idling lets the list bind a view holder for the position; the lookup
        // returns null for positions that are not laid out.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_item_log_money)).getText().toString();
    }

    private void seedEarlier(long time, long cents) {
        // Writes a single payment row straight into the local database for the current user,
        // bypassing the server.
        DBHelper.getInstance().addRecordTable(new RecordTable(time, time, 1L, userId, 1001L, 1, 2, cents));
    }

    /**
     * Joins the ledger's count, overall total, the wx and zfb totals and the day bar into one
     * string, so one assertion covers all of them.
     */
    private static String totals(MoneyLedgerActivity ledger) {
        return text(ledger, R.id.tv_money_ledger_income) + " " + text(ledger, R.id.tv_money_ledger_all) + " "
                + text(ledger, R.id.tv_money_ledger_wx) + " " + text(ledger, R.id.tv_money_ledger_zfb) + " bar "
                + text(ledger, R.id.tv_money_ledger_day);
    }

    @Test
    public void ledgerShowsMonthAndYearTotalsAndAnotherMonth() throws Exception {
        // Type 1 for 1250 cents and type 2 for 300 cents; the expected totals show type 1 in the
        // wx field (¥12.5) and type 2 in the zfb field (¥3.0), 15.5 in all.
        seed(new long[][]{{1, 1250}, {2, 300}}, 4200);
        MoneyLogActivity log = openRecords();
        downloadAll(log);
        log.findViewById(R.id.tv_money_log_statistics).performClick();
        MoneyLedgerActivity ledger = follow(log, MoneyLedgerActivity.class);
        assertEquals("共收款2笔 ¥15.5 ¥12.5 ¥3.0 bar ¥15.5", totals(ledger));

        ledger.findViewById(R.id.tv_money_ledger_year).performClick();
        boolean sameYear = lastYear == TimeUtil.getYear();
        // If last month falls in the current year, the year view adds the stored ¥42 payment: 3
        // payments, 15.5 + 42 = 57.5, zfb 3 + 42 = 45. In January, last month belongs to the
        // previous year, so the year totals equal this month's.
        assertEquals(sameYear ? "共收款3笔 ¥57.5 ¥12.5 ¥45.0 bar ¥15.5" : "共收款2笔 ¥15.5 ¥12.5 ¥3.0 bar ¥15.5", totals(ledger));
        assertEquals(TimeUtil.getYear() + "年", text(ledger, R.id.tv_money_ledger_date));

        ledger.findViewById(R.id.tv_money_ledger_month).performClick();
        ledger.findViewById(R.id.tv_money_ledger_date).performClick();
        pick(ledger, lastYear, lastMonth);
        // The earlier payment lands in the zfb field, and today's bar reads ¥0.0 for that month.
        assertEquals("共收款1笔 ¥42.0 ¥0.0 ¥42.0 bar ¥0.0", totals(ledger));
        assertEquals(lastYear + "年" + String.format("%02d", lastMonth) + "月", text(ledger, R.id.tv_money_ledger_date));
    }

    @Test
    public void ledgerFromServerReportAgreesWithStoreAndMonthEndsAtItsLastMillisecond() throws Exception {
        // A second earlier payment is stored one millisecond before last month's stop time,
        // alongside the one an hour after its start.
        seed(new long[][]{{1, 100}, {2, 250}}, 100);
        seedEarlier(TimeUtil.getMonthStopTime(lastYear, lastMonth) - 1, 100);
        MoneyLogActivity log = openRecords();
        log.findViewById(R.id.tv_money_log_statistics).performClick();
        MoneyLedgerActivity ledger = follow(log, MoneyLedgerActivity.class);
        String month = "共收款2笔 ¥3.5 ¥1.0 ¥2.5 bar ¥3.5";
        // The ledger opens before any download, so these month totals come from the server report:
        // 100 + 250 cents, ¥3.5.
        TestEnv.waitFor("server report", () -> totals(ledger).equals(month));

        downloadAll(log);
        ledger.findViewById(R.id.tv_money_ledger_year).performClick();
        ledger.findViewById(R.id.tv_money_ledger_month).performClick();
        // After the download, switching to the year view and back makes the month view recompute
        // from the store, and it must match the server report.
        assertEquals(month, totals(ledger));

        ledger.findViewById(R.id.tv_money_ledger_date).performClick();
        pick(ledger, lastYear, lastMonth);
        // Both stored payments count, ¥1 + ¥1 = ¥2.0, which shows that the month's range includes
        // the record one millisecond before its stop time.
        assertEquals("共收款2笔 ¥2.0 ¥0.0 ¥2.0 bar ¥1.0", totals(ledger));
    }
}
