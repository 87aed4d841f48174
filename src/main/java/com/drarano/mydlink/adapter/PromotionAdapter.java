/*
 * Binds Announcement items to promotion rows that show a badge, an image loaded with Glide, and
 * header and content text taken from the item's attributes map. Each row's badge is hidden once
 * LiteUtils reports the promotion as shown for the item's name. Clicking a row hands the item to
 * the hosting HostActivity via onAction. About 200 ms later it calls notifyDataSetChanged, so
 * every visible row is bound again and its badge state re-read.
 */
package com.drarano.mydlink.adapter;

import app.host.HostActivity;
import com.bumptech.glide.signature.ObjectKey;
import app.model.Announcement;

import com.drarano.mydlink.lite20.LiteUtils;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

public class PromotionAdapter extends BaseAdapter
{
    private List items = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    private PromotionViewHolder holder = null;

    /**
     * The context is kept for the shown-promotion lookup and for click handling; it must be a
     * HostActivity or the click handler's cast fails.
     */
    public PromotionAdapter(Context context , List items) {

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

       try
       {
           // New rows look up their five child views once and park them in a holder on the view
           // tag; recycled rows fetch that holder back.
           if (convertView == null) {

               convertView = inflater.inflate(2131493137, null);

               holder = new PromotionViewHolder();

               holder.layout = (ConstraintLayout) convertView.findViewById(2131296489);

               holder.badge = (ImageView) convertView.findViewById(2131296870);
               holder.image = (ImageView) convertView.findViewById(2131296869);
               holder.headerView = (TextView) convertView.findViewById(2131297439);
               holder.contentView = (TextView) convertView.findViewById(2131297438);

               convertView.setTag(holder);

           } else {

               holder = (PromotionViewHolder) convertView.getTag();
           }

           if (LiteUtils.isPromotionShown(context, ((Announcement) items.get(position)).getName()) == true) {

               holder.badge.setVisibility(View.INVISIBLE);
           } else {

               holder.badge.setVisibility(View.VISIBLE);
           }

           // A non-empty tag overwrites the item's icon in place, so the Glide load below uses the
           // tag and the item keeps that icon afterwards.
           String tag = ((Announcement) items.get(position)).getTag();
           if (tag != null && !tag.isEmpty()) {

               ((Announcement) items.get(position)).setIcon(tag);
           }
           Glide
                   .with(holder.image)
                   .load(((Announcement) items.get(position)).getIcon())
                   .placeholder(2131231546)
                   .signature(new ObjectKey(""))
                   .into(holder.image);

           HashMap attributes = ((Announcement) items.get(position)).getAttributes();

           // The Object overload of String.valueOf turns a missing key into the text "null" rather
           // than throwing.
           String header = String.valueOf(attributes.get("header"));
           String content = String.valueOf(attributes.get("content"));


           holder.headerView.setText(header);
           holder.contentView.setText(content);


           holder.layout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   ((HostActivity)context).onAction("id_promotion" , items.get(position));

                   Handler handler = new Handler();
                   // new Handler() binds to the looper of the thread running onClick, the UI
                   // thread, so notifyDataSetChanged runs there 200 ms after onAction returns.
                   handler.postDelayed(new Runnable() {
                       @Override
                       public void run() {

                           notifyDataSetChanged();
                       }
                   } , 200L);

               }
           });

       }catch (Exception e) {

           // Any failure while binding is printed, and the row is returned in whatever state it
           // reached.
           e.printStackTrace();
       }

        return convertView;
    }


    class PromotionViewHolder {

        private ConstraintLayout layout;

        private ImageView badge;
        private ImageView image;

        private TextView headerView;
        private TextView contentView;
    }
}
