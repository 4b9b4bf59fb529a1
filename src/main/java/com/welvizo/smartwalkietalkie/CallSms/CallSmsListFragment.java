/*
 * Shows the phone's contacts as a searchable dialog list; picking one opens CallSmsConfirmDialog
 * for that contact and closes this list. onCreate reads and sorts the contacts once, and
 * onCreateView wires the search field and binds the full list. Each keystroke filters that stored
 * full list into a new list and hands it to the adapter. Searching never changes memberList, so
 * clearing the search text brings back every contact.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import android.app.DialogFragment;
import android.content.Context;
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

import com.welvizo.smartwalkietalkie.General.PhonebookReader;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class CallSmsListFragment extends DialogFragment {
    public static final String TAG = "CallSmsListFragment";

    private RecyclerView listView;
    private CallSmsListAdapter adapter;
    private EditText searchEt;

    /**
     * Full sorted contact list loaded in onCreate; filtered results are always new lists built
     * from it.
     */
    private List<PhonebookReader.Member> memberList;

    public static CallSmsListFragment newInstance() {
        CallSmsListFragment fragment = new CallSmsListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded in onCreate so the list already exists when onCreateView binds it.
        getMemberLists();

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_callsms_list, container, false);

        listView = (RecyclerView) view.findViewById(R.id.itemlist_list);
        searchEt = (EditText) view.findViewById(R.id.itemlist_search);

        // Only onTextChanged matters here; the other two callbacks are empty because TextWatcher
        // requires them.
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
            public void onClick(View v) {
                dismiss();
            }
        });

        // This is the only place the adapter is created, and searchList calls adapter.setList, so
        // filtering depends on this step having run.
        setListAdapter(memberList);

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

    private void getMemberLists() {
        PhonebookReader phonebook = new PhonebookReader(getActivity());
        phonebook.needMobilePhone();
        phonebook.flatNumber();
        memberList = phonebook.getMemberList();
        // Sorting uses Member's own compareTo, so the order shown is whatever that natural order
        // defines.
        Collections.sort(memberList);
    }

    private void setListAdapter(List<PhonebookReader.Member> lists) {
        try {

            adapter = new CallSmsListAdapter(getActivity(), lists);
            adapter.setListener(new OnClickMemberListener() {
                @Override
                public void onClick(PhonebookReader.Member member) {
                    CallSmsConfirmDialog dlg = new CallSmsConfirmDialog();

                    dlg.setMember(member);
                    dlg.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
                    // The confirmation dialog is shown on the same fragment manager before this
                    // list dismisses itself, so the user goes straight from choosing a contact to
                    // confirming.
                    dlg.show(getFragmentManager(), CallSmsConfirmDialog.TAG);
                    dismiss();
                }
            });

        } catch (IllegalArgumentException e) {
            WsLog.w("Channel list is null");

        }


        listView.setAdapter(adapter);
    }





    private void searchList() {
        if (this.memberList != null) {
            List<PhonebookReader.Member> lists = new ArrayList<>();
            String search = searchEt.getText().toString();
            // Pattern.quote makes the typed text literal, so characters such as "+" or "(" match
            // themselves, and the surrounding ".*" makes matches() a substring test. For example,
            // "010" keeps a member whose number is "01012345678". Empty text keeps everyone, and
            // matching is case-sensitive.
            String pattern = ".*(" + Pattern.quote(search) + ").*";
            for (PhonebookReader.Member item : memberList) {
                // String.valueOf turns a null name or number into the text "null" rather than
                // failing, so a member with missing fields is still tested and simply rarely
                // matches.
                if (String.valueOf(item.name).matches(pattern)
                        || String.valueOf(item.mobilePhone).matches(pattern)) {
                    lists.add(item);
                }
            }
            adapter.setList(lists);
        }
    }


    private void showIme() {
        EditText searchEt = (EditText) getView().findViewById(R.id.itemlist_search);
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInputFromInputMethod(searchEt.getWindowToken(), InputMethodManager.SHOW_FORCED);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

}
