/*
 * Turns a list of AssignedTask records into list rows using two lists. allTasks is a copy taken at
 * construction. visibleTasks is the caller's own list, which every filter clears and refills from
 * allTasks before calling notifyDataSetChanged. Filters match by task name prefix, by assigner
 * mobile, or by due time relative to now. removeItems and filterExpired also drop tasks from
 * allTasks for good. Selection is kept twice, as a SparseBooleanArray and as a list of position
 * strings, and getView reads the strings to highlight rows. Each row shows time since posting, a
 * status label from the status code and due time, and an avatar image.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.AssignedTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class AssignedTaskAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * The caller's list itself, not a copy, so clearing and refilling it in the filters also
     * changes the list the caller holds.
     */
    private ArrayList<AssignedTask> visibleTasks;
    /**
     * Source for every filter. Only removeItems and filterExpired ever take tasks out of it.
     */
    private ArrayList<AssignedTask> allTasks;
    /**
     * Keys are positions in visibleTasks. Deselecting deletes the key rather than storing false,
     * so only true entries are kept.
     */
    private SparseBooleanArray selectedItems;
    /**
     * The same positions as decimal strings; getView checks membership here, not in selectedItems,
     * to decide the highlight.
     */
    public ArrayList<String> selectedPositions = new ArrayList<>();

    public AssignedTaskAdapter(Activity act, ArrayList<AssignedTask> data) {
        activity = act;
        this.visibleTasks = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new SparseBooleanArray();
        allTasks = new ArrayList<AssignedTask>();
        // Copying before any filter runs lets filterByTaskName("") restore the full set after
        // visibleTasks has been cleared.
        allTasks.addAll(this.visibleTasks);
    }

    /**
     * Date difference calculator
     *
     * @param startDate earlier date
     * @param endDate   later date
     * @return whole days from startDate to endDate
     */
    private long daysBetween(Date startDate, Date endDate) {

        // Get Date difference
        long difference = (endDate.getTime() - startDate.getTime());

        // Debug output goes to standard output, not to the Android log.
        System.out.println("posted Date : " + startDate);
        System.out.println("today Date : " + endDate);

        // Integer division truncates toward zero, so partial days are dropped: 36 hours is
        // 129,600,000 ms, and dividing by 86,400,000 gives 1.
        long elapsedDays = difference / (1000 * 60 * 60 * 24);

        System.out.println("elapsedDays Date : " + elapsedDays);

        return elapsedDays;

    }

    /**
     * get User self Mobile Number.
     *
     * @return mobile
     */
    private String getUserMobile() {

        SharedPreferences p = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);

        // Returns "noValue" when no mobile has been stored, so getView's "Self Task" match then
        // fails for any real assigner number.
        String mobile = p.getString(activity.getResources().getString(R.string.usermobile), "noValue");

        return mobile;

    }

    /**
     * Time Difference calculator
     *
     * @param startDate, today
     * @param endDate,   due
     * @return String
     */
    public String formatTimeDifference(Date startDate, Date endDate) {

        // Get Date difference
        long difference = (endDate.getTime() - startDate.getTime());

        System.out.println("Today Date : " + startDate);
        System.out.println("Due Date : " + endDate);
        System.out.println("different : " + difference);

        // The products are computed in int and then widened; 86,400,000 is the largest and still
        // fits in an int.
        long daysInMilli = 1000 * 60 * 60 * 24;
        long hoursInMilli = 1000 * 60 * 60;
        long minutesInMilli = 1000 * 60;
        long secondsInMilli = 1000;

        // Each division takes the whole units and the remainder carries to the next unit. For
        // example, 90,061,000 ms gives 1 day, 3,661,000 left, then 1 h, 61,000 left, then 1 m,
        // then 1 s.
        long elapsedDays = difference / daysInMilli;
        difference = difference % daysInMilli;

        long elapsedHours = difference / hoursInMilli;
        difference = difference % hoursInMilli;

        long elapsedMinutes = difference / minutesInMilli;
        difference = difference % minutesInMilli;

        long elapsedSeconds = difference / secondsInMilli;

        String time = "";

        // Seconds never appear in the text. The 90,061,000 ms example gives "1 day 1 h 1 m",
        // 3,720,000 ms gives "1 h 2 m", and anything under an hour shows only minutes. getView
        // calls this only when the due time is not before now, so the difference is never negative
        // there.
        if (elapsedDays > 0) {
            time = elapsedDays + " day " + elapsedHours + " h " + elapsedMinutes + " m";
        } else if (elapsedHours > 0) {
            time = elapsedHours + " h " + elapsedMinutes + " m";
        } else {
            time = elapsedMinutes + " min";
        }
        return time;
    }

    /**
     * filter today's tasks
     */
    public void filterToday() {

        this.visibleTasks.clear();

        for (AssignedTask ati : allTasks) {

            String dueDate = ati.getDueDate();

            // The pattern has no time part, so parse reads the date and ignores the rest of a full
            // timestamp. A new formatter is built for each task.
            SimpleDateFormat coming_formatter = new SimpleDateFormat("yyyy-M-dd");
            Date date = null;

            try {

                date = coming_formatter.parse(dueDate);

                Date today = new Date();
                // Formatting both the parsed due date and now with the same pattern compares them
                // as calendar days in the default time zone, ignoring the time of day.
                String toDate = coming_formatter.format(date);
                String todayDate = coming_formatter.format(today);

                if (toDate.compareTo(todayDate) == 0) {
                    this.visibleTasks.add(ati);
                }

            } catch (ParseException e1) {
                // A due date that cannot be parsed leaves that task out of the result; the loop
                // carries on with the next task.
                e1.printStackTrace();
            }

        }

        // The list is still refreshed when empty, so the view shows no rows together with the
        // toast.
        if (this.visibleTasks.isEmpty()) {
            Toast.makeText(activity, "NO TASKS FOR TODAY!", Toast.LENGTH_SHORT).show();
        }

        notifyDataSetChanged();

    }


    /**
     * @param position Item toggle position
     */
    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key, so a position never selected
        // becomes selected. Passing the opposite of the current state keeps the two selection
        // structures paired.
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
            // The String argument selects ArrayList.remove(Object), which removes by equality. An
            // int would remove by index instead.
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

            // Keys in a SparseBooleanArray are in ascending order, so walking from the last index
            // removes higher positions first and the lower positions still to be removed keep
            // their indices.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                int selectedPosition = selectedItems.keyAt(i);

                // Skips keys at or beyond the current row count, such as positions selected before
                // a filter shrank the list.
                if (selectedPosition < visibleTasks.size()) {
                    // The task leaves allTasks too, so no later filter brings it back.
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

        // Both the search text and each task name are lowercased with the default locale, so
        // matching ignores case.
        charText = charText.toLowerCase(Locale.getDefault());

        visibleTasks.clear();

        if (charText.length() == 0) {
            // An empty search brings back every task still in allTasks.
            visibleTasks.addAll(allTasks);
        } else {

            for (AssignedTask wp : allTasks) {

                // Prefix match only: "rep" matches "Report" but not "Weekly report".
                if (wp.getTaskName().toLowerCase(Locale.getDefault()).startsWith(charText)) {
                    visibleTasks.add(wp);
                }
            }

        }

        notifyDataSetChanged();

    }

    /**
     * post date calculator.
     *
     * @param startDate created date
     * @param endDate   todays date
     * @return String
     */
    public String formatTimeAgo(Date startDate, Date endDate) {

        // Get Date difference
        long difference = (endDate.getTime() - startDate.getTime());

        System.out.println("posted Date : " + startDate);
        System.out.println("today Date : " + endDate);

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

        System.out.println("different : " + elapsedDays + " days," + elapsedHours + " hrs," + elapsedMinutes + " mins");

        String time = "";

        // Whole elapsed days decide the label. For example, 30 hours gives elapsedDays 1 and "
        // Yesterday" (with a leading space), 3 days gives "3 day ago", 4 hours gives "4 hr ago",
        // and under an hour shows minutes.
        if (elapsedDays > 0) {

            if (elapsedDays == 1) {
                time = " Yesterday";
            } else {
                time = elapsedDays + " day ago";
            }

        } else if (elapsedHours > 0) {
            time = elapsedHours + " hr ago";
        } else {
            time = elapsedMinutes + " min ago";
        }
        return time;

    }

    /**
     * filter task last 5 days
     */
    public void filterLastFiveDays() {

        this.visibleTasks.clear();

        for (AssignedTask ati : allTasks) {

            String dueDate = ati.getDueDate();

            // This pattern requires a time part, so a due date holding only a date throws
            // ParseException and is skipped.
            SimpleDateFormat coming_formatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            Date date = null;

            try {

                date = coming_formatter.parse(dueDate);

                Date today = Calendar.getInstance().getTime();

                // Only due times already passed qualify. daysBetween truncates, so a task due 5
                // days 23 hours ago gives 5 and is kept.
                if (date.before(today)) {

                    // Get Date difference
                    long daysLeft = daysBetween(date, today);
                    if (daysLeft <= 5) {
                        Log.e("dayslefts: ", "" + daysLeft + date);
                        this.visibleTasks.add(ati);
                    }
                }

            } catch (ParseException e1) {
                e1.printStackTrace();
            }


        }

        if (this.visibleTasks.isEmpty()) {
            Toast.makeText(activity, "NO TASKS IN LAST 5 DAYS!", Toast.LENGTH_SHORT).show();
        }

        notifyDataSetChanged();

    }

    /**
     * filter self assigned tasks
     *
     * @param userMob mobile number of the current user
     */
    public void filterSelfTasks(String userMob) {

        this.visibleTasks.clear();

        for (AssignedTask ati : allTasks) {

            String assigner = ati.getAssignerMobile();

            // Case-insensitive comparison against the number passed in; tasks assigned by anyone
            // else are left out.
            if (assigner.equalsIgnoreCase(userMob)) {
                this.visibleTasks.add(ati);
            }

        }

        if (this.visibleTasks.isEmpty()) {
            Toast.makeText(activity, "NO SELF TASKS!", Toast.LENGTH_SHORT).show();
        }

        notifyDataSetChanged();

    }

    /**
     * filter next 5 days.
     */
    public void filterNextFiveDays() {

        this.visibleTasks.clear();

        for (AssignedTask ati : allTasks) {

            String dueDate = ati.getDueDate();

            SimpleDateFormat coming_formatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            Date date = null;

            try {

                date = coming_formatter.parse(dueDate);

                Date today = Calendar.getInstance().getTime();

                // Mirrors filterLastFiveDays for the future: due times after now that are less
                // than six whole days away, because daysBetween truncates.
                if (date.after(today)) {

                    // Get Date difference
                    long daysLeft = daysBetween(today, date);
                    if (daysLeft <= 5) {
                        this.visibleTasks.add(ati);
                    }
                }

            } catch (ParseException e1) {
                e1.printStackTrace();
            }

        }

        if (this.visibleTasks.isEmpty()) {
            Toast.makeText(activity, "NO TASKS FOR NEXT 5 DAYS!", Toast.LENGTH_SHORT).show();
        }

        notifyDataSetChanged();


    }


    /**
     * filter out expired tasks
     */
    public void filterExpired() {

        Log.e("adpater class", "remove timeover tasks ");

        // Keeps only tasks whose due time is still ahead of now and drops those already past,
        // from allTasks too, so no later filter brings them back.
        this.visibleTasks.clear();

        // Loops over a copy because allTasks.remove inside a loop over allTasks itself would throw
        // ConcurrentModificationException.
        for (AssignedTask at : new ArrayList<>(allTasks)) {

            String dueDate = at.getDueDate();

            SimpleDateFormat coming_formatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            Date date = null;

            try {

                date = coming_formatter.parse(dueDate);
                Date today = Calendar.getInstance().getTime();

                if (date.after(today)) {
                    Log.e("adpater class", "remove timeover tasks after ");
                    this.visibleTasks.add(at);
                } else {
                    // A due time equal to now also counts as passed, since after() is false for
                    // equal times. Tasks whose date fails to parse stay in allTasks but are not
                    // shown.
                    allTasks.remove(at);
                }

            } catch (ParseException e1) {
                e1.printStackTrace();
            }

        }

        // Shown when no task with a future due time remains.
        if (this.visibleTasks.isEmpty()) {
            Toast.makeText(activity, "NO EXPIRED TASKS!", Toast.LENGTH_SHORT).show();
        }

        notifyDataSetChanged();


    }

    /**
     * Returns the live map. clearSelection replaces the field rather than clearing it, so a
     * reference taken earlier keeps its old entries.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        selectedPositions = new ArrayList<>();
        // Let the adapter know the data has changed
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return visibleTasks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the AssignedTask; callers must look the task up
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final AssignedTaskViewHolder holder;

        View vi = convertView;

        // Reuses the recycled row when one is given. The holder is still rebuilt and every view
        // looked up again on each call.
        if (vi == null)
            vi = inflater.inflate(R.layout.taskforme_list_item, null);

        holder = new AssignedTaskViewHolder();
        holder.nameView = (TextView) vi.findViewById(R.id.username);
        holder.taskNameView = (TextView) vi.findViewById(R.id.taskName);
        holder.dueDateView = (TextView) vi.findViewById(R.id.duedate);
        holder.statusView = (TextView) vi.findViewById(R.id.status);
        holder.taskStatusIcon = (ImageView) vi.findViewById(R.id.taskStatus);
        holder.attachIcon = (ImageView) vi.findViewById(R.id.attachList);
        holder.profileImage = (CircleImageView) vi.findViewById(R.id.profile_image);
        holder.selectedIcon = (ImageView) vi.findViewById(R.id.imageView);

        // Starts hidden; the attachment check further down sets the final visibility.
        holder.attachIcon.setVisibility(View.INVISIBLE);

        StringTokenizer tokenizer = new StringTokenizer(visibleTasks.get(position).getPostDate());
        // nextToken throws NoSuchElementException when the post date has fewer than two
        // whitespace-separated parts.
        tokenizer.nextToken();
        tokenizer.nextToken();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");

        String postedDate = visibleTasks.get(position).getPostDate();
        String dueDate = visibleTasks.get(position).getDueDate();

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");

        try {

            // Both dates must match the full timestamp pattern; if either fails, the catch block
            // below clears the date and status text.
            Date pDate = dateTimeFormat.parse(postedDate);
            Date dDate = dateTimeFormat.parse(dueDate);

            Date todayTime = Calendar.getInstance().getTime();

            // The view named for the due date shows time since posting, computed against a single
            // "now" that is also used for the status.
            String timeDiff = formatTimeAgo(pDate, todayTime);

            holder.dueDateView.setText(timeDiff);


            // Status codes decide the label. Past due: "0" or "2" shows "Time over" in red, "3"
            // shows "Done", any other code shows "Rejected". Not yet due: "0" or "2" shows the
            // time left in green.
            if (dDate.before(todayTime)) {

                if (visibleTasks.get(position).getStatus().equalsIgnoreCase("0") || visibleTasks.get(position).getStatus().equalsIgnoreCase("2")) {
                    holder.statusView.setText("Time over");
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appred));
                } else if (visibleTasks.get(position).getStatus().equalsIgnoreCase("3")) {
                    holder.statusView.setText("Done");
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appgreen));
                } else {
                    holder.statusView.setText("Rejected");
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appred));
                }


            } else {


                if (visibleTasks.get(position).getStatus().equalsIgnoreCase("0") || visibleTasks.get(position).getStatus().equalsIgnoreCase("2")) {
                    // dDate is not before todayTime here, so the difference passed in is zero or
                    // positive.
                    String timeRemaining = formatTimeDifference(todayTime, dDate);
                    holder.statusView.setText(timeRemaining);
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appgreen));
                } else if (visibleTasks.get(position).getStatus().equalsIgnoreCase("3")) {
                    holder.statusView.setText("Done");
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appgreen));
                } else {
                    holder.statusView.setText("Rejected");
                    holder.statusView.setTextColor(activity.getResources().getColor(R.color.appred));
                }
            }


        } catch (ParseException e) {
            // If parsing fails, the date and status views are left empty, not with a recycled
            // row's text.
            holder.dueDateView.setText("");
            holder.statusView.setText("");
            Log.e("Duedate: ", e.toString());
            e.printStackTrace();
        }

        holder.taskNameView.setText(visibleTasks.get(position).getTaskName());

        //-- if attachments are available for the task
        if (!"".equals(visibleTasks.get(position).getAttachment())) {
            holder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachIcon.setVisibility(View.INVISIBLE);
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (visibleTasks.get(position).getStatus().equalsIgnoreCase("0")) {
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable. Status "0" gets the plain tick and every other code gets the
            // blue one.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                holder.taskStatusIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_double_tick));
            } else {
                holder.taskStatusIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_double_tick));
            }
        } else {
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                holder.taskStatusIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_double_tick_blue));
            } else {
                holder.taskStatusIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_double_tick_blue));
            }
        }


        // The stored user mobile is read from preferences for every row; a match with the assigner
        // replaces the owner name with "Self Task".
        if (getUserMobile().equalsIgnoreCase(visibleTasks.get(position).getAssignerMobile())) {
            holder.nameView.setText("Self Task");
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.appgreen));
        } else {
            holder.nameView.setText(visibleTasks.get(position).getOwnerName());
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.mdtp_numbers_text_color));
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


        final String userImage = visibleTasks.get(position).getAvatar();

        // The first request passes NetworkPolicy.OFFLINE to a target. Its onPrepareLoad starts a
        // second request for the same URL, resized to 56 by 56 with the avatar drawable as
        // placeholder, straight into the row's image view. A failure of the first request is only
        // logged.
        ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + userImage)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(new ImageTarget() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, ImageLoader.LoadSource loadedFrom) {
                        holder.profileImage.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        Log.e("TAG", "onBitmapFailed : " + drawable);
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                        ImageLoader.with(activity).load("http://app-server.example/uploads/avatar/" + userImage)
                                .resize(56, 56)
                                .noFade()
                                .placeholder(activity.getResources().getDrawable(R.drawable.avatar))
                                .into(holder.profileImage);

                    }
                });

        return vi;

    }

    /**
     * A new instance is built on every getView call and never stored on the row view.
     */
    static class AssignedTaskViewHolder {
        private TextView nameView;
        private TextView taskNameView;
        private TextView dueDateView;
        private TextView statusView;
        private ImageView taskStatusIcon;
        private ImageView attachIcon;
        private CircleImageView profileImage;
        private ImageView selectedIcon;
    }

}
