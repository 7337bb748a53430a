/*
 * Shows a wiki page's title and can open the page in MainFragmentActivity. setPage stores the page
 * and fills the title. clickListener reads the stored page and starts fragment 32 with its url and
 * title as extras, and does nothing while no page has been set.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.perm.kate.api.ak;

public class WikiPageView extends LinearLayout
{
    TextView titleView;
    Context context;
    private ak page;


    public WikiPageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflate(context, R.layout.wiki_view, this);

        this.context = context;
        titleView = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

    }

    public void setPage(ak page)
    {
        // A null page is ignored, so the title and the page stored by an earlier call stay in
        // place.
        if (page != null)
        {
            titleView.setText(page.c);

            this.page = page;

        }
    }

    OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (page != null)
            {
                Intent i = new Intent(context, MainFragmentActivity.class);
                i.putExtra("fragment", 32);
                i.putExtra("url", page.d);
                i.putExtra("title", page.c);
                context.startActivity(i);
            }
        }
    };


}
