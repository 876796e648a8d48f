/*
 * Lists the users a posted task was sent to, with each user's name, id, avatar, reply marker and
 * status. getView reads the numeric status string. Above two, it parses the submit date, turns it
 * into a relative label with timeAgo and shows Done for three or Rejected otherwise. Two or below
 * shows Pending. A status of exactly "0" picks the plain double-tick drawable and any other value
 * picks the blue one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.PostedTaskView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TaskUserAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TaskUser> taskUsers;
    private LayoutInflater inflater = null;

    public TaskUserAdapter(PostedTaskView taskView, ArrayList<TaskUser> taskUsers) {
        this.taskUsers = taskUsers;
        activity = taskView;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Splits the millisecond gap into whole days, then the hours and minutes of the remainder, and
     * reports only the largest nonzero unit. For example, a 26-hour gap gives days 1 and so "
     * Yesterday", 2 h 30 min gives "2 hr ago", 45 seconds gives "0 min ago", and exactly 48 hours
     * gives "2 day ago".
     */
    public String timeAgo(Date today, Date postedDate) {
        long dateDiff = today.getTime() - postedDate.getTime();
        System.out.println("posted Date : " + postedDate);
        System.out.println("today Date : " + today);
        long second = 1000;
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;
        long days = dateDiff / day;
        long difFromDays = dateDiff % day;
        long hours = difFromDays / hour;
        long difFromHours = difFromDays % hour;
        long mins = difFromHours / minute;
        long difFromMins = difFromHours % minute;
        long secs = difFromMins / second;
        System.out.println("different : " + days + " days," + hours + " hrs," + mins + " mins");
        // The checks run from the largest unit down, so once days is positive the hours and
        // minutes are ignored.
        if (days > 0) {
            if (days == 1) {
                return " Yesterday";
            } else {
                return days + " day ago";
            }
        } else if (hours > 0) {
            return hours + " hr ago";
        }else{
            return mins + " min ago";
        }
    }

    @Override
    public int getCount() {
        return taskUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null)
            view = inflater.inflate(R.layout.list_item_taskusers, null);
        // A fresh holder is made on every call and never stored in the view's tag, so findViewById
        // runs on every bind, recycled rows included.
        TaskUserHolder holder = new TaskUserHolder();
        Typeface iconFont = Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf");
        holder.name = (TextView) view.findViewById(R.id.userName);
        holder.mobile = (TextView) view.findViewById(R.id.userMob);
        holder.statusIcon = (ImageView) view.findViewById(R.id.status);
        holder.reply = (TextView) view.findViewById(R.id.isReply);
        holder.date=(TextView)view.findViewById(R.id.submitdate);
        holder.status=(TextView)view.findViewById(R.id.userstatus);
        holder.reply.setTypeface(iconFont);
        holder.image = (CircleImageView) view.findViewById(R.id.profile_image);
        holder.name.setText(taskUsers.get(position).getUsername());
        holder.mobile.setText(taskUsers.get(position).getUserId());
        String image = taskUsers.get(position).getAvatar();
        String feedback = taskUsers.get(position).getFeedback();
        String dateOfSubmit=taskUsers.get(position).getSubmitDate();
        // A single M in the pattern accepts months written with one or two digits when parsing.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        Log.e("Duedate status: ",taskUsers.get(position).getStatus());
       // The status must be a numeric string; a non-numeric value makes parseInt throw
       // NumberFormatException, which the catch below does not handle.
       if(Integer.parseInt(taskUsers.get(position).getStatus())>2) {
            try {
                    // If parsing fails, the catch only logs, so the status and date views keep
                    // whatever a recycled row last showed.
                    Date parsedSubmitDate=dateFormat.parse(dateOfSubmit);
                    Date date = Calendar.getInstance().getTime();
                    String ago = timeAgo(date,parsedSubmitDate);
                if(Integer.parseInt(taskUsers.get(position).getStatus())==3) {
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText("Done");
                        holder.date.setText(ago);
                        holder.status.setTextColor(activity.getResources().getColor(R.color.appgreen));
                    }else{
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText("Rejected");
                        holder.status.setTextColor(activity.getResources().getColor(R.color.appred));
                        holder.date.setText(ago);
                    }


            } catch (ParseException e1) {
                    Log.e("Duedate: ",e1+"");
                e1.printStackTrace();
            }

        }else {
            // GONE takes the status label out of the layout for pending entries, and the date view
            // carries the "Pending" text instead.
            holder.status.setVisibility(View.GONE);
            holder.date.setText("Pending");
        }
        // A null feedback also counts as not empty.
        if (!"".equals(feedback)) {
            holder.reply.setVisibility(View.VISIBLE);
        } else {
            holder.reply.setVisibility(View.GONE);
        }
        ImageLoader.with(activity)
                .load("http://app-server.example/app/uploads/avatar/" + image)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar).resize(56, 56)
                .into(holder.image);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // This test compares the raw string, so "00" counts as nonzero here even though it parses
        // to zero above.
        if (taskUsers.get(position).getStatus().equalsIgnoreCase("0")) {

            // setBackground exists only from API 16 (Jelly Bean); older devices need
            // setBackgroundDrawable.
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_double_tick));
            } else {
                holder.statusIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_double_tick));

            }

        } else {

            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.statusIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_double_tick_blue));
            } else {
                holder.statusIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_double_tick_blue));

            }

        }
        if(taskUsers.get(position).getAvatar()!=null){
        }

        return view;
    }

    /**
     * Groups the seven views of a row that getView fills.
     */
    public static class TaskUserHolder {
        TextView name;
        TextView mobile;
        CircleImageView image;
        ImageView statusIcon;
        TextView reply;
        TextView date;
        TextView status;

    }
}
