/*
 * Turns a list of PostedTask records into list rows using the same two-list scheme: allTasks is a
 * copy taken at construction, and visibleTasks, the caller's list, is cleared and refilled by the
 * name filter. removeItems drops tasks from both lists. Selection is kept as a SparseBooleanArray
 * plus a list of position strings that getView checks. Each row shows the assignee text, a status
 * from the due time alone, and an avatar chosen by how many comma-separated assignees the task
 * has. The fields holder and avatarName are shared by all getView calls, so each branch copies
 * them into final locals before creating image callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.PostedTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PostedTaskAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * The caller's list itself, so filtering changes what the caller holds.
     */
    private ArrayList<PostedTask> visibleTasks;
    private ArrayList<PostedTask> allTasks;
    private SparseBooleanArray selectedItems;
    public ArrayList<String> selectedPositions = new ArrayList<>();
    /**
     * One holder is shared by every row, so the image callbacks keep the row's own image view.
     */
    PostedTaskViewHolder holder;

    /**
     * This is also shared across rows, so the image callbacks keep the row's own name.
     */
    String avatarName;

    public PostedTaskAdapter(Activity act, ArrayList<PostedTask> data) {
        activity = act;
        this.visibleTasks = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new SparseBooleanArray();
        allTasks = new ArrayList<PostedTask>();
        // Taken before any filtering, so an empty search can restore every task not yet removed.
        allTasks.addAll(this.visibleTasks);
    }

    /**
     * Time Difference calculator
     *
     * @param startDate todays date
     * @param endDate   due date
     * @return String
     */
    public String formatTimeDifference(Date startDate, Date endDate) {

        // Get Date difference
        long difference = (endDate.getTime() - startDate.getTime());

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + difference);

        // The products are computed in int and then widened; 86,400,000 still fits.
        long daysInMilli = 1000 * 60 * 60 * 24;
        long hoursInMilli = 1000 * 60 * 60;
        long minutesInMilli = 1000 * 60;
        long secondsInMilli = 1000;

        // Get Time difference format
        long elapsedDays = difference / daysInMilli;
        difference = difference % daysInMilli;

        long elapsedHours = difference / hoursInMilli;
        difference = difference % hoursInMilli;

        long elapsedMinutes = difference / minutesInMilli;
        difference = difference % minutesInMilli;

        long elapsedSeconds = difference / secondsInMilli;

        String time = "";

        // Seconds are dropped, and anything under an hour shows only minutes. getView calls this
        // only when the due time is not before now, so the difference is not negative.
        if (elapsedDays > 0) {
            time = elapsedDays + " day " + elapsedHours + " hr " + elapsedMinutes + " min";
        } else if (elapsedHours > 0) {
            time = elapsedHours + " hr " + elapsedMinutes + " min";
        } else {
            time = elapsedMinutes + " min";
        }
        return time;
    }

    /**
     * get User self Image.
     *
     * @return userImage
     */
    private String getUserImage() {

        SharedPreferences p = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);

        // Returns "noValue" when no image name is stored, and that text then becomes the end of
        // the avatar URL.
        String imageName = p.getString(activity.getResources().getString(R.string.user_img), "noValue");

        return imageName;

    }

    /**
     * remove all selections.
     */
    public void clearSelection() {
        // Replaces both objects instead of clearing them, so a map obtained earlier from
        // getSelectedItems keeps its old entries.
        selectedItems = new SparseBooleanArray();
        selectedPositions = new ArrayList<>();
        // Let the adapter know the data has changed
        notifyDataSetChanged();
    }


    /**
     * @param position Item toggle position
     */
    public void toggleSelection(int position) {
        // A missing key reads as false, so an unselected position becomes selected and a selected
        // one is deselected.
        boolean select = !selectedItems.get(position);
        setItemSelected(position, select);
    }


    /**
     * @param position Item selection position
     * @param select   Select True / False
     */
    public void setItemSelected(int position, boolean select) {
        if (select) {
            selectedPositions.add(String.valueOf(position));
            selectedItems.put(position, select);
        } else {
            // A String argument selects remove(Object), so the entry is removed by equality, not
            // by index.
            selectedPositions.remove(String.valueOf(position));
            selectedItems.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * @param selectedItems selected items
     */
    public void removeItems(SparseBooleanArray selectedItems) {

        if (selectedItems.size() > 0) {

            // The ascending keys are walked from the end, removing higher positions first so lower
            // indices stay valid. Each task leaves allTasks too, so no later filter brings it back.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                int selectedPosition = selectedItems.keyAt(i);

                // Skips keys that are past the end of the rows now shown, such as selections made
                // before a filter shrank the list.
                if (selectedPosition < visibleTasks.size()) {
                    allTasks.remove(visibleTasks.remove(selectedPosition));
                    selectedPositions.remove(String.valueOf(selectedPosition));
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * filter task by task name
     *
     * @param charText search text
     */
    public void filterByTaskName(String charText) {

        // Lowercasing with the default locale on both sides makes the match ignore case.
        charText = charText.toLowerCase(Locale.getDefault());

        visibleTasks.clear();

        if (charText.length() == 0) {
            visibleTasks.addAll(allTasks);
        } else {

            for (PostedTask wp : allTasks) {

                // Substring match: "port" matches both "Report" and "Portal".
                if (wp.getTaskName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    visibleTasks.add(wp);
                }
            }

        }

        notifyDataSetChanged();

    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }


    @Override
    public int getCount() {
        return visibleTasks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the PostedTask.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A holder is created only when no recycled row is given; otherwise the shared field from
        // an earlier call is reused and its views are overwritten below.
        if (convertView == null)
            holder = new PostedTaskViewHolder();

        // A new row is inflated on every call and convertView is never returned, so no view is
        // carried over from a previous row.
        View vi = inflater.inflate(R.layout.task_fromme_list_item_new, null);

        holder.taskNameView = (TextView) vi.findViewById(R.id.taskName);
        holder.dueDateView = (TextView) vi.findViewById(R.id.duedate);
        holder.statusView = (TextView) vi.findViewById(R.id.status);
        holder.attachIcon = (ImageView) vi.findViewById(R.id.attachList);
        holder.profileImage = (CircleImageView) vi.findViewById(R.id.profile_image);
        holder.selectedIcon = (ImageView) vi.findViewById(R.id.imageView);

        // The view named for the due date shows the assignee text.
        holder.dueDateView.setText(visibleTasks.get(position).getAssignedTo());

        String dueDate = visibleTasks.get(position).getDueDate();

        SimpleDateFormat coming_formatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        Date date = null;

        try {

            date = coming_formatter.parse(dueDate);

            Date today = Calendar.getInstance().getTime();

            // Only the due time decides the status here: passed shows "Time over" in red,
            // otherwise the time left in green.
            if (date.before(today)) {
                holder.statusView.setText("Time over");
                holder.statusView.setTextColor(activity.getResources().getColor(R.color.appred));
            } else {

                // Get on going tasks Date difference
                String timeRemaining = formatTimeDifference(today, date);

                holder.statusView.setText(timeRemaining);
                holder.statusView.setTextColor(activity.getResources().getColor(R.color.appgreen));
            }

        } catch (ParseException e1) {
            // On a parse failure the status keeps whatever text the freshly inflated layout holds.
            Log.e("Duedate: ", e1.toString());
            e1.printStackTrace();
        }


        holder.taskNameView.setText(visibleTasks.get(position).getTaskName());

        // Only an empty string hides the icon; null is not equal to "" and shows it.
        if (!"".equals(visibleTasks.get(position).getAttachment())) {
            holder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachIcon.setVisibility(View.INVISIBLE);
        }


        /*****  Selected item view change ****/
        if (selectedPositions.contains(String.valueOf(position))) {
            vi.setSelected(true);
            vi.setPressed(true);
            vi.setBackgroundColor(Color.parseColor("#FDF2E9"));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            vi.setSelected(false);
            vi.setPressed(false);
            vi.setBackgroundColor(Color.parseColor("#FDFEFE"));
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }


        // Splitting on commas counts the assignees: "a,b" gives 2 and takes the group branch.
        // Trailing empty parts are dropped, so "a," gives 1.
        String[] userNames = visibleTasks.get(position).getAssignedTo().split(",");
        Log.e("user length", "" + userNames.length);
        // Copies the view reference so the callbacks below still point at this row's image view
        // after the shared holder is reused.
        final CircleImageView profileImage = holder.profileImage;

        if (userNames.length > 1) {

            // A group has no single avatar name. If the second request fails, the group_avatar
            // drawable is shown.
            avatarName = null;
            final String rowAvatar = avatarName;

            ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + avatarName)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(new ImageTarget() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadedFrom) {
                            profileImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            Log.e("TAG", "onBitmapFailed : " + drawable);
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                            ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + rowAvatar)
                                    .resize(56, 56)
                                    .error(R.drawable.group_avatar)
                                    .noFade()
                                    .placeholder(activity.getResources().getDrawable(R.drawable.avatar))
                                    .into(profileImage);

                        }
                    });

        } else {

            // An assignee text of exactly "Self Task", ignoring case, shows the current user's own
            // image from preferences.
            if (visibleTasks.get(position).getAssignedTo().equalsIgnoreCase("Self Task")) {

                avatarName = getUserImage();
                final String rowAvatar = avatarName;

                ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + avatarName)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(new ImageTarget() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadedFrom) {
                                profileImage.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                Log.e("TAG", "onBitmapFailed : " + drawable);
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                                ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + rowAvatar)
                                        .resize(56, 56)
                                        .error(R.drawable.avatar)
                                        .noFade()
                                        .placeholder(activity.getResources().getDrawable(R.drawable.avatar))
                                        .into(profileImage);

                            }
                        });


            } else {

                // A single named assignee shows the avatar stored on the task.
                avatarName = visibleTasks.get(position).getAvatar();
                final String rowAvatar = avatarName;

                ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + avatarName)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(new ImageTarget() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadedFrom) {
                                profileImage.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                Log.e("TAG", "onBitmapFailed : " + drawable);
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                                ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + rowAvatar)
                                        .resize(56, 56)
                                        .error(R.drawable.avatar)
                                        .noFade()
                                        .placeholder(activity.getResources().getDrawable(R.drawable.avatar))
                                        .into(profileImage);

                            }
                        });
            }


        }


        return vi;
    }

    /**
     * One instance lives in the adapter's holder field and is refilled for each row.
     */
    public static class PostedTaskViewHolder {

        TextView taskNameView;
        TextView statusView;
        TextView dueDateView;
        ImageView attachIcon;
        private CircleImageView profileImage;
        ImageView selectedIcon;

    }
}
