package app.about.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.AboutLayout;
import app.about.ListenerFragment;
import app.about.MenuRes;
import app.about.R;
import app.about.StringRes;
import app.about.action.ActionOptions;

public class AboutFragment extends ListenerFragment<AboutFragment.Callbacks> {
    public static final String TAG = AboutFragment.class.getCanonicalName();
    private ImageView iconView;
    private TextView nameView;
    private TextView versionView;
    private TextView copyrightView;
    private LinearLayout mxConnectLayout;
    private TextView mxConnectView;
    /**
     * Null until setInfo is called; while it is null, updateViews changes nothing.
     */
    private AboutInfo info;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    private void updateViews() {
        if (info != null) {
            iconView.setImageDrawable(info.getIcon());
            nameView.setText(info.getAppName());
            // Adds a leading v, so version 1.2 shows as v1.2.
            versionView.setText("v" + info.getAppVersion());
            // The mxconnect row is shown only when a version string is present; otherwise it is
            // GONE and takes no space.
            if (info.getMxConnectVersion() != null) {
                mxConnectLayout.setVisibility(View.VISIBLE);
                mxConnectView.setText(info.getMxConnectVersion());
            } else {
                mxConnectLayout.setVisibility(View.GONE);
            }
            // Needs both a start year and a holder. For example, start 2015, end 2024 and holder
            // Name give "© 2015-2024 Name", and a null end year gives "© 2015 Name".
            if (info.getCopyrightStartYear() != null && info.getCopyrightHolderName() != null) {
                StringBuilder sb = new StringBuilder("\u00A9 ");// the copyright sign '©'
                if (info.getCopyrightStartYear() != null) {
                    sb.append(info.getCopyrightStartYear());
                }
                if (info.getCopyrightEndYear() != null) {
                    // The end year follows a hyphen only when it is set.
                    sb.append("-").append(info.getCopyrightEndYear());
                }
                if (info.getCopyrightStartYear() != null) {
                    sb.append(" ");
                }
                sb.append(info.getCopyrightHolderName());
                copyrightView.setText(sb.toString());
                copyrightView.setVisibility(View.VISIBLE);
            } else {
                copyrightView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // host is null after onDetach, so nothing is reported then.
        if (host != null) {
            // Sends the title string with home-as-up enabled, then calls onDone; both happen on
            // every resume, not only the first.
            host.onActionOptions(new ActionOptions().setText(getString(StringRes.STRING_ID)).setDisplayHomeAsUp(true).setCompact(false));
            host.onDone();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host was set by super.onAttach; a host that lacks Callbacks fails here with a
        // RuntimeException that names it.
        if (!(host instanceof AboutFragment.Callbacks)) {
            throw new RuntimeException(host + " must implement " + AboutFragment.Callbacks.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments, so the menu holds only this
        // fragment's items.
        menu.clear();
        inflater.inflate(MenuRes.MENU_ID, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(AboutLayout.LAYOUT_ID, container, false);
        iconView = view.findViewById(R.id.icon);
        nameView = view.findViewById(R.id.name);
        versionView = view.findViewById(R.id.version);
        copyrightView = view.findViewById(R.id.copyright);
        mxConnectLayout = view.findViewById(R.id.mxconnect_layout);
        mxConnectView = view.findViewById(R.id.mxconnect);
        return view;
    }

    public void setInfo(AboutInfo info) {
        this.info = info;
        updateViews();
    }

    /**
     * Implemented by the host (parent fragment or context), and checked in onAttach.
     */
    public interface Callbacks {
        void onActionOptions(ActionOptions actionOptions);
        void onDone();
    }
}
