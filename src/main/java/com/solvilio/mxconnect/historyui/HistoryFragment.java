/*
 * Hosts the update history list and reloads it on each resume. On resume it sets the host title,
 * passes the host's serial number to the adapter as the highlight filter, and schedules a load.
 * Loads run one at a time on a single worker thread, which reads events from dataReader and posts
 * them to the main thread. There the list is sorted in reverse natural order and shown, or an
 * empty message appears when no events exist.
 */
package com.solvilio.mxconnect.historyui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.mxconnect.BaseFragment;
import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.history.model.HistoryEvent;
import com.solvilio.mxconnect.provider.BaseDataReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryFragment extends BaseFragment<HistoryFragment.Callbacks>
{
    /**
     * Package-private so HistoryFragmentBinder can assign it; loadEvents dereferences it on the
     * worker thread, so it must be set before the first refresh.
     */
    BaseDataReader dataReader;

    public static final String TAG = HistoryFragment.class.getCanonicalName();
    private TextView emptyView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private HistoryAdapter adapter;


    /**
     * A single worker thread means loads finish in the order they were scheduled, so results are
     * posted back to the main thread in that order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so views are only touched from the UI thread.
     */
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    
    /**
     * Runs on the worker thread: the read blocks only that thread. With delayMs 0 the result is
     * posted at once; otherwise it is held back, for example for 1000 ms in clearFilterAndReload,
     * after the read has finished.
     */
    private void loadEvents(long delayMs) {
        List<HistoryEvent> events = dataReader.getHistoryEvents();

        if (delayMs == 0) {
            mainHandler.post(() -> showEventsNow(events));
        }
        else {
            mainHandler.postDelayed(() -> showEventsDelayed(events), delayMs);
        }
    }



    public static HistoryFragment newInstance()
    {
        return new HistoryFragment();
    }

    public HistoryFragment()
    {
    }

    @Override
    public void onAttach( Context ctxt )
    {
        super.onAttach( ctxt );

        // Fails fast at attach time so later calls on the host can assume the Callbacks methods
        // are present.
        if ( !(ctxt instanceof Callbacks) )
        {
            throw new RuntimeException( ctxt.getClass() + " must implement " + Callbacks.class );
        }
        MXConnectApplication.getGraph().injectRepository( this );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.history_fragment, container, false );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The host may be null, so the title, navigation and filter updates are skipped rather
        // than failing.
        if ( host != null )
        {
            host.setTitle(getString( R.string.update_history_title));
            host.setNavigationEnabled( true );
        }
        // Every resume reloads, so events recorded while the screen was away appear when it
        // returns.
        refresh();
    }

    @Override
    public void onDestroy()
    {
        // The worker thread ends once the loads already queued are done.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        recyclerView = view.findViewById( R.id.historyRv);
        emptyView = view.findViewById( R.id.emptyHistoryTv);
        progressBar = view.findViewById( R.id.progressBar) ;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager( layoutManager );

        androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration( getActivity(), LinearLayoutManager.VERTICAL );
        recyclerView.addItemDecoration( dividerItemDecoration );

        adapter = new HistoryAdapter();
        recyclerView.setAdapter( adapter );
    }

    /**
     * Always hides the progress bar, even when the read returned null.
     */
    private void showEvents(List<HistoryEvent> allEvents) {
        progressBar.setVisibility( View.GONE );
        if( allEvents != null )
        {
            // A copy is sorted so the reader's list keeps its original order; reverseOrder relies
            // on HistoryEvent being Comparable and shows the largest first.
            List<HistoryEvent> events = new ArrayList<>( allEvents );
            Collections.sort( events, Collections.reverseOrder() );
            adapter.setEvents( events );
        }

        // The check uses the adapter's count, so a null result keeps whatever rows were shown
        // before and sets visibility from them.
        if ( adapter.getItemCount() == 0 )
        {
            recyclerView.setVisibility( View.GONE );
            emptyView.setVisibility( View.VISIBLE );
        }
        else
        {
            recyclerView.setVisibility( View.VISIBLE );
            emptyView.setVisibility( View.GONE );
        }
    }

    /**
     * Applies the host's current serial as the filter before loading, so rows are coloured against
     * the latest device.
     */
    private void refresh() {
        if (host != null) {
            adapter.setSerialFilter(host.getSerialNumber());
        }

        scheduleLoad(0);
    }

    private void scheduleLoad(long delayMs) {
        // Shown before the task is queued and hidden by showEvents once the posted result runs.
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> loadEvents(delayMs));
    }

    private void showEventsNow(List<HistoryEvent> allEvents) {
        showEvents(allEvents);
    }


    private void showEventsDelayed(List<HistoryEvent> allEvents) {
        showEvents(allEvents);
    }

    /**
     * Clearing the filter turns every row grey at once; the reloaded list then appears about one
     * second after the read finishes.
     */
    public void clearFilterAndReload() {
        adapter.setSerialFilter(null);
        scheduleLoad(1000);
    }

    public void reloadHistory() {
        refresh();
    }

    /**
     * Must be implemented by the activity, as enforced in onAttach; getSerialNumber supplies the
     * adapter's highlight filter.
     */
    public interface Callbacks
    {
        void setTitle(String t);
        void setNavigationEnabled(boolean enabled);

        String getSerialNumber();
    }
}
