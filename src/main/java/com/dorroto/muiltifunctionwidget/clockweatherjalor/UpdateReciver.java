/*
 * Rebuilds the FullWidget home-screen widgets when a broadcast arrives, switching between a full
 * layout and a more-information layout. onReceive lists every FullWidget id and builds RemoteViews
 * for each through ViewUtils helpers and this class's loaders. It hands them to each CWWidget from
 * CWWidgetFactory only when Preferences reports the launcher as resumed. The two layouts link to
 * each other through click PendingIntents that send ACTION_GET_INFORMATION and ACTION_GET_FULL
 * back as broadcasts. The more-information path also reads up to seven upcoming calendar events
 * into per-day slots and keeps one static content observer on the calendar events URI.
 */
package com.dorroto.muiltifunctionwidget.clockweatherjalor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import com.dorroto.multifunctionwidget.ThirdFunctionUtils.DatachangeContentObserver;
import com.dorroto.multifunctionwidget.common.CWRemoteException;
import com.dorroto.multifunctionwidget.common.CWWidget;
import com.dorroto.multifunctionwidget.common.CWWidgetFactory;
import com.dorroto.multifunctionwidget.common.FullWidget;
import com.dorroto.multifunctionwidget.common.Preferences;
import com.dorroto.multifunctionwidget.utils.CommonUtils;
import com.dorroto.multifunctionwidget.utils.Constants;
import com.dorroto.multifunctionwidget.utils.ViewUtils;

import java.util.Calendar;
import java.util.List;

/**
 * 桌面更新的广播接收器
 */
public class UpdateReciver extends BroadcastReceiver {
    /**
     * 定义一个CWWidgetFactory对象mCWWidgetFactory，用来更新CWWidget视图
     */
    private CWWidgetFactory mCWWidgetFactory = null;

    /**
     * 桌面管理类
     */
    private AppWidgetManager mAppWidgetManager;

    /**
     * Seven per-day slots, with index 0 being the day after today. A slot is written only while
     * its title is null, so the first matching event in cursor order keeps it.
     */
    private long[] seven_id = new long[7];
    private String[] sevendtend = new String[7];
    private String[] sevenallday = new String[7];
    private String[] sevendtstart = new String[7];
    private String[] seventitle = new String[7];
    private String[] sevenevent = new String[7];

    ContentResolver contentResolver;

    /**
     * The calendar observer; each setEventSeven replaces it, so only one is ever registered.
     */
    private static DatachangeContentObserver calendarObserver;

    public UpdateReciver() {
    }

 
     
    
    /**
     * Returns the next local midnight in Unix seconds. Setting HOUR_OF_DAY to 24 rolls the lenient
     * Calendar over to 00:00 of the following day, so any time today gives tomorrow 00:00:00.000.
     * The milliseconds are then divided by 1000 and cast to int.
     */
    public static int getTimesnight() {
       Calendar cal = Calendar.getInstance();
       cal.set(Calendar.HOUR_OF_DAY, 24);
       cal.set(Calendar.SECOND, 0);
       cal.set(Calendar.MINUTE, 0);
       cal.set(Calendar.MILLISECOND, 0);
       return (int) (cal.getTimeInMillis() / 1000);
    }
    /**
     * Held as a field, but each setEventSeven call opens it and then closes it in its finally
     * block.
     */
    Cursor cursor = null;
    /**
     * Fills the seven day slots from the calendar provider, then replaces the calendar observer.
     * loadForecastEvent calls it before it reads sevenevent.
     */
    public void setEventSeven(Context context) {
        String[] projection = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DTEND, CalendarContract.Events.DTSTART,CalendarContract.Events.HAS_ALARM, CalendarContract.Events._ID};
        Uri uri = Uri.parse("content://com.android.calendar/events");
        contentResolver = context.getContentResolver();
        try {
            // If SDK cannot be parsed, version stays 0 and the first query, the one without the
            // holiday filter, is used.
            int version = 0;
            try {
                version = Integer.valueOf(Build.VERSION.SDK);
            } catch (NumberFormatException e) {
                //do nothing
            }
            // Both queries keep only undeleted events whose end is after now. The newer-platform
            // query also drops calendars whose display name contains Holiday.
            if (version <= 10) {
                cursor = contentResolver.query(uri, projection, CalendarContract.Events.DTEND + ">" + System.currentTimeMillis()
                        + "     AND  " +  CalendarContract.Events.DELETED + " != 1", null, null);
            } else {
                cursor = contentResolver.query(uri, projection, CalendarContract.Events.DTEND + ">" + System.currentTimeMillis()
                        + "  AND calendar_displayName not like '%Holiday%'   AND  "
                        +  CalendarContract.Events.DELETED + " != 1", null, null);
            }

            // A null or empty cursor leaves every slot as it was, but the code still reaches the
            // finally block and the observer registration.
            if (cursor != null && cursor.getCount() != 0) {

                cursor.moveToFirst();
                int TITLEcolumn = cursor.getColumnIndex(CalendarContract.Events.TITLE);
                int ALL_DAYcolumn = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
                int DTENDcolumn = cursor.getColumnIndex(CalendarContract.Events.DTEND);
                int DTSTARTcolumn = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
                int _IDcolumn = cursor.getColumnIndex(CalendarContract.Events._ID);

                do {
                    // DTSTART is in milliseconds and is compared in seconds. The event must start
                    // after the next midnight and no later than seven days (604800 s) after it, so
                    // events starting today are not shown.
                    if (getTimesnight() <Long.parseLong(cursor.getString(DTSTARTcolumn)) / 1000 && getTimesnight()+604800 >=Long.parseLong(cursor.getString(DTSTARTcolumn)) / 1000) {
                           for (int i = 1; i <= 7; i++) {
                        
                            
                         // Day i covers the open interval from midnight plus 86400*(i-1) to
                         // midnight plus 86400*i seconds. For example, a start 90000 s after
                         // midnight fails for i=1 because 90000 is not below 86400. It falls
                         // between 86400 and 172800 for i=2, so slot 1 is filled.
                         if(Long.parseLong(cursor.getString(DTSTARTcolumn)) / 1000 >getTimesnight() + 86400 * (i-1) && Long.parseLong(cursor.getString(DTSTARTcolumn)) / 1000 < getTimesnight() + 86400 *i)  {
                             if (seventitle[i-1] == null) {
                                 seventitle[i-1] = cursor.getString(TITLEcolumn);
                                 sevenallday[i-1] = cursor.getString(ALL_DAYcolumn);
                                 sevendtend[i-1] = cursor.getString(DTENDcolumn);
                                 sevendtstart[i-1] = cursor.getString(DTSTARTcolumn);
                                 seven_id[i-1] = Long.parseLong(cursor.getString(_IDcolumn));
                                 sevenevent[i-1] = seventitle[i-1];
                             }
                        }  
                       
                    }
                        
                           
                    }
                   
                } while (cursor.moveToNext());

            }

        } finally {
      	
            // Closing in finally releases the cursor even when a row fails to parse and the
            // exception propagates.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }

        //注册监控
        if (calendarObserver != null) {
            contentResolver.unregisterContentObserver(calendarObserver);
        }
        // Built on the application context because the static field keeps the observer alive
        // beyond this broadcast.
        calendarObserver = new DatachangeContentObserver(context.getApplicationContext(), new Handler());
        // Passing true also reports changes on URIs below the events URI, such as a single event's
        // URI.
        contentResolver.registerContentObserver(uri, true, calendarObserver);

    }

    /**
     * ACTION_GET_INFORMATION rebuilds the tapped FullWidget with the more-information layout; any
     * other action rebuilds every FullWidget instance with the full layout.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        /* 
         * 初始化mAppWidgetManager，系统根据用户的配置，同桌面上所有的FullWidget，发送                                       
         * 广播，相当于总管家，发送更新服务给每一个widget相关联的Receiver
         */
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        /*
		 * 从mAppWidgetManager中通过ComponentName找到相应的桌面Widget,同过桌面ID号，更新
		 * widget数据
		 */
        int[] cw = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, FullWidget.class));

        /*
 		* cw.length > 0表示桌面上有该Widget在显示
 		*/

        /*
         * 从CWWidgetFactory中获得CWWidgetFactory的实例
         */
        mCWWidgetFactory = CWWidgetFactory.getInstance();

        /*
         *查看launcher是否在onResume状态
         */
        boolean launcherIsResume = Preferences.getLauncherOnStat(context);

        /* 
         *取最低的CPU优先级，省电
         */
        int priority = Thread.currentThread().getPriority();
        // The previous priority is saved just above so it can be restored after the loop.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        String actionIntent = intent.getAction();
        // A null or empty id array skips all building. actionIntent must be non-null, since equals
        // is called on it.
        if (cw != null && cw.length > 0) {
            for (int i : cw) {
                // For ACTION_GET_INFORMATION only the widget whose id came in EXTRA_APPWIDGET_ID
                // is rebuilt. A missing extra defaults to 0, which matches none of the listed ids
                // unless one of them is 0.
                if (actionIntent.equals(JalorConstants.ACTION_GET_INFORMATION) && i != intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)) {
                    continue;
                }
                RemoteViews mView;
                if (actionIntent.equals(JalorConstants.ACTION_GET_INFORMATION)) {
                    // The mode is stored under the tapped widget's id, the only one built here.
                    JalorPreferences.setShowRemoteViews(context, JalorConstants.SHOW_MORE_INFORMATION_WIDGET, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                    mView = new RemoteViews(context.getPackageName(), R.layout.more_information);
                    // Each loader returns the RemoteViews the next one fills: seven forecast days,
                    // the calendar event slots, the date, and then the go-back tap that sends
                    // ACTION_GET_FULL.
                    mView = ViewUtils.loadForecastRemoteView(context, mView, i, 7);
                    mView = loadForecastEvent(mView, context);
                    mView = ViewUtils.loadForecastDate(context, mView, i);
                    mView = loadFullWidget(context, mView, i);
                } else {
                    // Any other action, including ACTION_GET_FULL from the go-back tap, rebuilds
                    // each FullWidget with the full layout. The stored show mode is not changed on
                    // this path.
                    mView = new RemoteViews(context.getPackageName(), R.layout.full);
                    mView = getFullRemoteViews(mView, context, i);
                }
                // When the launcher is not resumed, the view built above is not pushed to any
                // CWWidget.
                List<CWWidget> cwWidgetList = mCWWidgetFactory.getCWWidgets(context);
                if (launcherIsResume) {
                    // 如果launcherIsResume = true，则表示当前Launcher在前台运行，可以更新
                    // widget,
                    // 否则不更新
                    CommonUtils.l("Screen Is On, start update widget view");
                    // The try wraps the whole loop. A CWRemoteException from one CWWidget skips
                    // the remaining ones for this widget id, and the outer loop moves on to the
                    // next id.
                    try {
                        for (CWWidget temp : cwWidgetList) {
                            /*
                             * 将mView传递给每个CWWidget
                             */
                            temp.updateView(mView, i);
                        }
                    } catch (CWRemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The main thread gets its priority back for the work after this broadcast.
        Thread.currentThread().setPriority(priority);

    }

    /**
     * Fills the full layout through the ViewUtils loaders, each taking and returning the same
     * RemoteViews, and finishes by wiring the more-information icon.
     */
    public static RemoteViews getFullRemoteViews(RemoteViews view, Context context, int i) {
        view = ViewUtils.loadTimeInfoToView(context, view, i);
        view = ViewUtils.loadSimpleAddressInfoToView(context, view, i);
        view = ViewUtils.loadRealfeelTemp(context, view, i);
        view = ViewUtils.loadSimpleWeatherInfoToView(context, view, i);
        view = ViewUtils.loadHumidityWindDressing(view, context, i);
        view = ViewUtils.loadSimpleWeatherClickInfoToView(context, view, i);
        view = ViewUtils.loadEventsView(view, context);
        view = loadMoreInformation(context, view, i);
        return view;
    }

    /**
     * The request code is the widget id, so each widget gets its own PendingIntent. With
     * FLAG_UPDATE_CURRENT, a shared code would let the last widget's id extra overwrite the
     * others'. onReceive reads that extra to choose which widget to rebuild.
     */
    public static RemoteViews loadMoreInformation(Context context, RemoteViews view, int i) {
        Intent more_info_intent = new Intent().setAction(JalorConstants.ACTION_GET_INFORMATION);
        more_info_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
        more_info_intent.putExtra("appWidgetProvider", Constants.FULL);
        PendingIntent more_info_pending_intent = PendingIntent.getBroadcast(context, i, more_info_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        view.setOnClickPendingIntent(R.id.more_information_icon, more_info_pending_intent);
        return view;
    }

    /**
     * This uses the same request code as loadMoreInformation for the same id, but the different
     * action makes it a distinct PendingIntent, so the two taps never replace each other's extras.
     */
    public static RemoteViews loadFullWidget(Context context, RemoteViews view, int i) {
        Intent go_back_intent = new Intent().setAction(JalorConstants.ACTION_GET_FULL);
        go_back_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
        go_back_intent.putExtra("appWidgetProvider", Constants.FULL);
        PendingIntent go_back_pending_intent = PendingIntent.getBroadcast(context, i, go_back_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.go_back_full_widget, go_back_pending_intent);
        return view;
    }
    
    /**
     * Slot k goes to eventTextk+1. An empty slot leaves that TextView with the text the freshly
     * inflated layout already has.
     */
    public RemoteViews loadForecastEvent(RemoteViews views,Context c){
    	setEventSeven (c);
        if (sevenevent [0] != null) {
        	 views.setTextViewText(R.id.eventText1, sevenevent [0]);
        }
        if (sevenevent [1] != null) {
       	 views.setTextViewText(R.id.eventText2, sevenevent [1]);
       }
        if (sevenevent [2] != null) {
       	 views.setTextViewText(R.id.eventText3, sevenevent [2]);
       }
        if (sevenevent [3] != null) {
       	 views.setTextViewText(R.id.eventText4, sevenevent [3]);
       }
        if (sevenevent [4] != null) {
       	 views.setTextViewText(R.id.eventText5, sevenevent [4]);
       }
        if (sevenevent [5] != null) {
       	 views.setTextViewText(R.id.eventText6, sevenevent [5]);
       }
        if (sevenevent [6] != null) {
       	 views.setTextViewText(R.id.eventText7, sevenevent [6]);
       }
        return views;
    }
}
