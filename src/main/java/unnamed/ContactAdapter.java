/*
 * Shows users in a list backed by a BaseAdapter, narrows the shown rows with a name search, and
 * lets several users be picked at once. The constructor keeps the caller's list as the shown list
 * and copies its contents into a second list that filter reads from, so a search can always return
 * to the full set. Picks go through toggleSelection or setItemSelected, which record both the user
 * and its id. getView reads only the ids to draw the highlight and tick, and each change calls
 * notifyDataSetChanged so visible rows are redrawn.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists users with a search filter and multi-selection, keyed by user.
 */
public class ContactAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The very list passed to the constructor, not a copy; filter clears and refills it, so the
     * caller's list changes with every search.
     */
    private ArrayList<User> users;
    /**
     * Snapshot of the users at construction time; users added to the caller's list later are never
     * seen by filter.
     */
    private ArrayList<User> allUsers;
    /**
     * Selection is kept twice: selectedItems holds the picked users, and selectedIds their ids
     * for getView. setItemSelected updates both.
     */
    private ArrayList<User> selectedItems;
    private LayoutInflater inflater = null;
    /**
     * One shared holder, reassigned on every getView call; it only refers to the views of the row
     * currently being bound.
     */
    ContactHolder holder;
    public ArrayList<String> selectedIds = new ArrayList<String>();

    public ContactAdapter(BaseActivity baseActivity, ArrayList<User> userList) {
        activity = baseActivity;
        users = userList;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new ArrayList<>();
        allUsers=new ArrayList<>();
        allUsers.addAll(users);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void toggleSelection(int position) {
        // A user who is not picked is picked by the toggle, whatever row the search shows them in.
        boolean value = !selectedItems.contains(users.get(position));
        setItemSelected(position, value);
    }

    /**
     * Selecting an already selected user adds a second copy to both lists. A single deselect
     * removes only one copy.
     */
    public void setItemSelected(int position, boolean selected) {
        if (selected) {
            // position is in the current, possibly filtered, list; the pick is kept by its user.
            selectedIds.add(users.get(position).getId());
            selectedItems.add(users.get(position));
        } else {
            // The argument is a String, so ArrayList.remove(Object) is used and matches by equals
            // rather than treating the value as an index.
            selectedIds.remove(users.get(position).getId());
            selectedItems.remove(users.get(position));

        }
        notifyDataSetChanged();
        Log.e("selectedIds :", selectedIds + "");
    }

    public void filter(String charText) {
        // Both sides are lowercased with the default locale, which makes the match
        // case-insensitive; a null argument throws here before the list is touched.
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing first means each call rebuilds the shown list from allUsers rather than
        // narrowing the previous result further.
        users.clear();
        if (charText.length() == 0) {
            users.addAll(allUsers);
        }
        else
        {
            for (User wp : allUsers)
            {
                // Substring match on the lowercased name: searching "an" keeps "Dan" and "Anna"
                // but drops "Bob".
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    users.add(wp);

                }
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<User> getSelectedItems() {
        // The live list is returned, so any change the caller makes to it also changes
        // getSelectedCount.
        return selectedItems;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the User; callers must look the user up in the shown
        // list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows reuse the holder stored in the tag, so both branches below must set every
        // state explicitly, or a reused row could keep the previous user's highlight and tick.
        if (convertView == null) {
            holder= new ContactHolder();
            view = inflater.inflate(R.layout.contact_items_listview, null);
            holder.name = (TextView) view.findViewById(R.id.userName);
            holder.mobile = (TextView) view.findViewById(R.id.userMob);
            holder.image = (CircleImageView) view.findViewById(R.id.profile_image);
            holder.tick = (ImageView) view.findViewById(R.id.imageView);
            view.setTag(holder);
        } else {
            holder = (ContactHolder) view.getTag();
        }
        // Membership is tested by id, so a selected user stays highlighted at whatever filtered
        // position they appear.
        if (selectedIds.contains(users.get(position).getId())) {
            view.setSelected(true);
            view.setPressed(true);
            view.setBackgroundColor(Color.parseColor("#FDF2E9"));
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            view.setSelected(false);
            view.setPressed(false);
            view.setBackgroundColor(Color.parseColor("#FDFEFE"));
            holder.tick.setVisibility(View.INVISIBLE);
        }
        holder.name.setText(users.get(position).getName());
        holder.mobile.setText(users.get(position).getMobile());
        // Copied into final locals so the anonymous target below can still use them after getView
        // returns.
        final String avatar=users.get(position).getAvatar();
        final CircleImageView image=holder.image;
        // Try the cached avatar first; fall back to a network load when preparing
        ImageLoader.with(activity)
                .load("http://app-server.example/app/uploads/avatar/" + avatar)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(new ImageTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadSource) {
                        image.setImageBitmap(bitmap);

                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        Log.e("TAG", "onBitmapFailed : " + drawable);

                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        ImageLoader.with(activity)
                                .load("http://app-server.example/app/uploads/avatar/" + avatar)
                                .resize(56, 56)
                                .error(R.drawable.avatar)
                                .noFade()
                                .placeholder(activity.getResources().getDrawable(R.drawable.avatar))
                                .into(image);
                    }
                });

        return view;
    }

    /**
     * Caches the four child views of a row so findViewById runs only when a row is first inflated.
     */
    public static class ContactHolder {
        TextView name;
        TextView mobile;
        CircleImageView image;
        ImageView tick;
    }
}
