/*
 * Message view that shows a list of permissions with an approve control. inflateLayout puts the
 * permissions layout inside this view under the LorvivelTheme wrapper, and bindViews connects a
 * PermissionListAdapter to an empty list and makes the approve layout call positiveListener.
 */
package com.lorvivel.dashboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lorvivel.dashboard.view.widget.LorvivelMessageSpitter;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.PermissionListAdapter;

import java.util.ArrayList;

public class PermissionsMessageSpitter extends LorvivelMessageSpitter{

    private View approveLayout;
    private ArrayList<Permission> permissions;
    private PermissionListAdapter permissionsAdapter;

    public PermissionsMessageSpitter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PermissionsMessageSpitter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateLayout(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the LorvivelTheme wrapper, and the layout is attached directly to this view as its
        // parent.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), R.style.LorvivelTheme));
        inflater.inflate(R.layout.lorvivel_sdk_permissions_fragment,this);
    }

    @Override
    protected void bindViews(){
        super.bindViews();
        approveLayout = findViewById(R.id.approve_layout);

        ListView permissionsListView = (ListView) findViewById(R.id.permissions_list);
        // The adapter is built over this list, which starts empty here.
        permissions = new ArrayList<Permission>();
        permissionsAdapter = new PermissionListAdapter(getContext(),R.layout.lorvivel_sdk_permission_description_item,permissions);
        permissionsListView.setAdapter(permissionsAdapter);

        approveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout is disabled before the callback so a second tap cannot fire it again;
                // with no positiveListener set, a tap does nothing and the layout stays enabled.
                if(positiveListener != null){
                    approveLayout.setEnabled(false);
                    positiveListener.onClick(view);
                }
            }
        });

    }
}
