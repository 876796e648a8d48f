/*
 * Fills a navigation drawer RecyclerView in which each row shows the text of one TextValue beside
 * an icon drawn with an icon font. The icon strings come from three string resources loaded in the
 * constructor and are matched to rows by position. Row 0 gets the first string, row 1 the second
 * and row 2 the third.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaro.com.doodsapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.NavViewHolder> {
    private LayoutInflater inflater;
    List<TextValue> items = Collections.emptyList();
    private Context context;
    /**
     * Holds exactly three entries, indexed by row position in bindNavItem, so an items list longer
     * than three would throw IndexOutOfBoundsException when the fourth row is bound.
     */
    ArrayList<String> titles;

    public NavDrawerAdapter(Context context, List<TextValue> items) {
        this.context= context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        titles=new ArrayList<>();
        titles.add(context.getResources().getString(R.string.userprofile));
        titles.add(context.getResources().getString(R.string.share));
        titles.add(context.getResources().getString(R.string.logout));
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(NavViewHolder navViewHolder, int i) {
        bindNavItem(navViewHolder, i);
    }

    public void bindNavItem(NavViewHolder navViewHolder, int position) {
        // Loaded from the app's assets on each bind and applied to the icon view, so the icon
        // strings render in that font.
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        TextValue currentItem = items.get(position);
        navViewHolder.title.setText(currentItem.getValue());
        navViewHolder.icon.setTypeface(iconFont);
        navViewHolder.icon.setTextColor(context.getResources().getColor(R.color.mdtp_white));
        navViewHolder.icon.setText(titles.get(position));
    }

    public NavViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView can add the view itself, while the parent still
        // supplies the layout params.
        View v = inflater.inflate(R.layout.nav_drawer_data, parent, false);
        NavViewHolder holder = new NavViewHolder(v);
        return holder;
    }

    class NavViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView icon;

        public NavViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (TextView) itemView.findViewById(R.id.itemImage);
        }
    }

}
