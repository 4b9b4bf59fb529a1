/*
 * Shows a dialog that lists channels fetched from the server, lets the user filter them by number
 * or title, and reports the chosen channel to a registered OnClickChannelChangeListener. The
 * request goes out in onCreate. On success the parsed list is kept in channelList and wrapped in a
 * ChannelListAdapter, which is set on the RecyclerView built in onCreateView. Each keystroke in
 * the search box builds a filtered copy from channelList and hands it to the adapter. Picking a
 * locked channel whose password isn't cached opens ChannelPasswordFragment first, and only when
 * that dialog completes is this dialog closed and the channel forwarded.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.HttpRequestParams;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ChannelListFragment extends DialogFragment {

    private static final String ARG_userID = "userID";
    public static final String TAG = "ChannelListFragment";

    private ChannelListAdapter adapter;
    private RecyclerView listView;
    /**
     * Full, unfiltered list from the last successful fetch, and null until a response arrives.
     * searchList always filters from this list, so clearing the search brings every channel back.
     */
    private ArrayList<ChannelsEntity> channelList;
    private EditText searchEt;

    /**
     * Package-private and may stay null, so every call through it is guarded.
     */
    OnClickChannelChangeListener onClickChannelChangeListener;

    /**
     * The arguments bundle is empty. Callers configure the dialog through
     * setOnClickChannelChangeListener instead.
     */
    public static ChannelListFragment newInstance() {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is sent before the view exists, and its result reaches listView through
        // setListAdapter.
        getChannelLists();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        listView = (RecyclerView)view.findViewById(R.id.itemlist_list);
        searchEt = (EditText)view.findViewById(R.id.itemlist_search);
        // Filters on every text change. searchList does nothing until the channel list has loaded.
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.clCloseBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void getChannelLists() {
        HttpRequestParams params = HttpRequestParams.getInstance()
                .buildUrl(GlobalVars.Protocol, GlobalVars.Domain, GlobalVars.PathChannelList);
        // When the joinedChannel preference is set, the request also carries joined=1 and the
        // current user's id. Otherwise only the bare list path is requested.
        if (SharedPreferencesCache.getPreference().joinedChannel) {
            UserEntity user = SharedPreferencesCache.getCurrentUser();
            params.addParam("joined", 1);
            params.addParam("uid", user.id);
        }
        getResources();

        // Failures and HTTP errors only show a toast, and channelList and the adapter keep
        // whatever they already held.
        HttpRequestAsync.excute(params, new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onFail(String result) {
                Toast.makeText(getActivity(), getString(R.string.network_failure), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(int code, String result) {
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = (new GsonBuilder()).create();
                    // The anonymous TypeToken subclass keeps the generic element type, which
                    // erasure would otherwise drop, so Gson builds ChannelsEntity objects.
                    Type listType = new TypeToken<ArrayList<ChannelsEntity>>() {
                    }.getType();
                    ArrayList<ChannelsEntity> list = gson.fromJson(result, listType);
                    // Stored before display so that later searches filter this full list.
                    channelList = list;
                    setListAdapter(list);
                } catch (Exception e) {
                    WsLog.e(e.toString());
                    // The (e200) suffix tells a parse failure apart from the plain network-error
                    // toast.
                    Toast.makeText(getActivity(), getString(R.string.network_error) + "(e200)", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void setListAdapter(ArrayList<ChannelsEntity> list) {
        // A channel needs the password dialog only when its channel_pw is non-null, non-empty and
        // different from the password cached for its id. For example, channel_pw "abc" with
        // nothing cached opens the dialog, while an empty channel_pw closes the list and forwards
        // the channel at once.
        final OnClickChannelChangeListener listener = new OnClickChannelChangeListener() {
            @Override
            public void changeChannel(final ChannelsEntity channel) {
                String pw = SharedPreferencesCache.getChannelPassword(channel.id);
                if (channel.channel_pw != null && !channel.channel_pw.equals("") && !channel.channel_pw.equals(pw)) {
                    openChannelPasswordFragment(channel);
                } else {
                    dismiss();
                    if (onClickChannelChangeListener != null) {
                        onClickChannelChangeListener.changeChannel(channel);
                    }
                }
            }
        };
        // If the adapter rejects the list, the exception is only logged and the previous adapter
        // (null on first load) is set again.
        try {
            adapter = new ChannelListAdapter(list, listener);
        } catch(IllegalArgumentException e) {
            WsLog.w("Channel list is null");
        }
        listView.setAdapter(adapter);
    }

    void openChannelPasswordFragment(final ChannelsEntity channel) {
        ChannelPasswordFragment fragment = ChannelPasswordFragment.newInstance(channel);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // When the password dialog completes, this list closes and the same channel is forwarded,
        // just as on the no-password path in setListAdapter.
        fragment.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(final Object obj) {
                dismiss();
                if (onClickChannelChangeListener != null) {
                    onClickChannelChangeListener.changeChannel(channel);
                }
            }
        });

        fragment.show(getFragmentManager(), ChannelPasswordFragment.TAG);
    }

    private void searchList() {
        if (channelList != null) {
            ArrayList<ChannelsEntity> list = new ArrayList<>();
            String keyword = searchEt.getText().toString();
            // Quoting makes any regex characters in the keyword literal, so the pattern is a plain
            // substring test. For example, "2" matches number 120 and title "Team2", and an empty
            // keyword matches every channel.
            String regex = ".*(" + Pattern.quote(keyword) + ").*";

            for (ChannelsEntity channel : channelList) {
                if (String.valueOf(channel.channel_number).matches(regex) || channel.channel_title.matches(regex)) {
                list.add(channel);
                }
            }

            // Only the adapter's list changes, while channelList stays whole.
            adapter.setList(list);
        }
    }


    /**
     * keyboard open
     */
    private void showIme() {
        // Forces the soft keyboard open for the search box and sets the activity window to keep it
        // visible.
        EditText editText = (EditText) getView().findViewById(R.id.itemlist_search);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(editText.getWindowToken(), InputMethodManager.SHOW_FORCED);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the fragment.
     */
    public ChannelListFragment setOnClickChannelChangeListener(OnClickChannelChangeListener onClickChannelChangeListener) {
        this.onClickChannelChangeListener = onClickChannelChangeListener;
        return this;
    }
}
