/*
 * Lists the accounts in Lounge.currentUsers, each paired with its Last.fm account loaded from
 * LastFmAccountsDatabase, and lets the user pick one to switch to. onCreateView inflates the
 * layout, stores the list view and wires Cancel. onViewCreated runs after it, so accountList is
 * already set when the list is filled and the click handler is attached. Picking an account other
 * than the active one hands its id back to the starting activity and finishes. Picking the active
 * one only shows a toast, and Cancel finishes without this fragment setting a result.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class AccountSwitcherFragment extends Fragment {
    public ListView accountList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached to container here; it is
        // returned for the fragment manager to attach.
        View root = inflater.inflate(R.layout.account_switcher_fragment,
                null);
        accountList = (ListView) root.findViewById(R.id.accSwFrListView);

        Button cancelButton = (Button) root.findViewById(R.id.accSwCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One LoginAccount per entry of Lounge.currentUsers, in the same order; an empty user list
        // gives an empty list view.
        ArrayList<LoginAccount> free_items = new ArrayList<>();

        LastFmAccountsDatabase db = new LastFmAccountsDatabase(
                getActivity(), null);


        for (int i = 0; i < Lounge.currentUsers.size(); i++) {
            LoginAccount free_item = new LoginAccount();
            free_item.accountType = 0;
            free_item.user = Lounge.currentUsers.get(i);
            // The Last.fm account is looked up by the user's field a, and whatever loadAccount
            // returns is stored as the row's lastfm value.
            free_item.lastfm = db.loadAccount(Lounge.currentUsers.get(i).a);
            free_items.add(free_item);
        }

        LoginAccountAdapter freeAdapter = new LoginAccountAdapter(
                getActivity(), free_items, false, false,
                true);
        accountList.setAdapter(freeAdapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                LoginAccount item = (LoginAccount) accountList
                        .getItemAtPosition(position);

                // Lounge.currentVkUserId is unboxed with longValue(), so it must be non-null
                // whenever a row is clicked.
                if (item.user.a != Lounge.currentVkUserId
                        .longValue()) {
                    Intent answerIntent = new Intent();
                    answerIntent.putExtra("user_id", item.user.a);

                    // RESULT_OK with the "user_id" extra is set before finish() so the starting
                    // activity receives the chosen id.
                    getActivity().setResult(
                            Activity.RESULT_OK,
                            answerIntent);
                    getActivity().finish();

                } else
                    Toast.makeText(getActivity(),
                            R.string.userAlreadyActive,
                            Toast.LENGTH_SHORT).show();

            }
        });
    }
}
