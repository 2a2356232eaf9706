/*
 * Stores collection records through DBHelper and checks the day, month and per-day sums that the
 * widget, money log and ledger read. Each record is keyed by its local time, so storing it again
 * after upload replaces the row.
 */
package com.solretro.daolibrary.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solretro.collectmoneyapplication.utils.TimeUtil;
import com.solretro.daolibrary.bean.CollectionLogBean;
import com.solretro.daolibrary.bean.RecordTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    private static RecordTable record(long time, long maxId, long userId, int sourceType, long cents) {
        // Every record is from device 3; a server id of 0 marks a row not yet uploaded.
        return new RecordTable(time, time, maxId, userId, 3L, 1, sourceType, cents);
    }

    @Test
    public void collectionRecordsAreStoredAndSummed() {
        DBHelper.init(RuntimeEnvironment.getApplication());
        DBHelper db = DBHelper.getInstance();
        long dayStart = TimeUtil.getDayStartTime(2024, 5, 15);
        long dayStop = TimeUtil.getDayStopTime(2024, 5, 15);
        long monthStart = TimeUtil.getMonthStartTime(2024, 5);
        long monthStop = TimeUtil.getMonthStopTime(2024, 5);

        // The pending row is stamped at dayStop, which falls outside the 15th's range and is
        // reported as 2024-05-16, so the upper bound is exclusive.
        RecordTable pending = record(dayStop, 0, 7, 1, 100);
        db.addRecordTable(record(dayStart + 10 * 3600_000L, 101, 7, 1, 1234));
        // Of these, the row one minute before the month and the user 8 row must drop out of user
        // 7's month queries.
        db.addRecordTable(Arrays.asList(record(dayStart + 12 * 3600_000L, 102, 7, 2, 500), pending,
                record(monthStart - 60_000L, 90, 7, 1, 999), record(dayStart + 11 * 3600_000L, 104, 8, 1, 777)));

        // Widget: today's sums and counts per source (1 WeChat, 2 Alipay).
        assertEquals(1, db.getLocalRecordCount(7, dayStart, dayStop, 1));
        // Only the 1234 row counts for source 1 on the 15th: the pending 100 lies at the exclusive
        // end.
        assertEquals(1234, db.getPeriodRecordNumber(7, dayStart, dayStop, 1));
        assertEquals(500, db.getPeriodRecordNumber(7, dayStart, dayStop, 2));

        // Money log: the month, newest first.
        List<RecordTable> month = db.getPeriodRecordTable(7, monthStart, monthStop);
        assertEquals(3, month.size());
        assertEquals(pending.getLocalTime(), month.get(0).getLocalTime());
        // The month sum is 1234 + 500 + 100 = 1834; the 999 row lies before monthStart.
        assertEquals(1834, db.getPeriodRecordNumber(7, monthStart, monthStop));
        assertEquals(3, db.getLocalRecordCount(7, monthStart, monthStop));

        // Ledger: per day and source, latest day first.
        List<CollectionLogBean> days = db.getSysCollectionLogsOfDay(7, monthStart, monthStop);
        // The three groups are the 16th source 1, the 15th source 1 and the 15th source 2.
        assertEquals(3, days.size());
        assertEquals("2024-05-16", days.get(0).getReportTime());
        assertEquals(100, days.get(0).getAmountNum());

        // The pending row is re-stored with its server id once uploaded.
        assertEquals(1, db.getLocalRecordTable(7).size());
        // The highest server id for user 7 is 102; user 8's 104 and the pending 0 do not count.
        assertEquals(102, db.getMaxByUser(7));
        pending.setMaxId(103L);
        db.addRecordTable(pending);
        assertEquals(0, db.getLocalRecordTable(7).size());
        // Re-storing the same row with server id 103 replaces it rather than adding a copy: user 7
        // keeps four rows (101, 102, 90, 103).
        assertEquals(4, db.getLocalRecordCount(7));

        // Logout clears the local records.
        db.clean();
        // clean removes the rows of every user, not only the signed-in one.
        assertEquals(0, db.getLocalRecordCount(7));
        assertEquals(0, db.getLocalRecordCount(8));
    }
}
