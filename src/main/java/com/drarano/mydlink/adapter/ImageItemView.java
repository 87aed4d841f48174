/*
 * Renders a type 2 list row with a cover, a left image that is always the settings icon, a title,
 * an optional subtitle, a progress label and a right icon. findViews records the layout's sizes as
 * defaults, and updateView applies the row's ItemData with fallbacks to them. bindListeners
 * forwards left and right taps with the row position. The overlay here follows only the right
 * icon.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.framework.ui.control.ListItemView;
import com.drarano.mydlink.R;

public class ImageItemView extends ListItemView {

    private ImageView coverImage;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleText;
    private TextView subText;
    private TextView progressText;

    private int defaultCoverHeight;
    private int defaultLeftMargin;
    private int defaultImageWidth;
    private int defaultImageHeight;
    private int defaultTextLeftMargin;
    private int defaultButtonWidth;
    private int defaultButtonHeight;
    private int defaultBackgroundColor;
    private RelativeLayout overlayLayout;

    public ImageItemView(Context context, ListItem item, int position){
        super(context, item, position);
    }

    @Override
    protected void findViews() {
        // The lookups only happen when viewReady, a flag from ListItemView, is true; otherwise
        // every view field stays null.
        if(viewReady == false){
            return;
        }
        coverImage = (ImageView) itemView.findViewById(R.id.coverImage);
        // The cover's layout height is kept so updateView can restore it when ItemData gives no
        // positive height.
        defaultCoverHeight = ((RelativeLayout.LayoutParams) coverImage.getLayoutParams()).height;

        leftButton = (ImageView) itemView.findViewById(R.id.leftButton);
        rightButton = (ImageView) itemView.findViewById(R.id.rightButton);
        titleText = (TextView) itemView.findViewById(R.id.titleText);
        subText = (TextView) itemView.findViewById(R.id.subText);
        progressText = (TextView) itemView.findViewById(R.id.progressText);
        overlayLayout = (RelativeLayout)itemView.findViewById(R.id.overlayLayout);

        // remember the layout defaults
        float dpScale = viewContext.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams imgLeftBtnParam = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        // The left margin is stored divided by density, e.g. 24 px at density 1.5 becomes 16.
        // Widths and heights stay in raw layout units.
        defaultLeftMargin = (int)(imgLeftBtnParam.leftMargin / dpScale);
        defaultImageWidth = imgLeftBtnParam.width;
        defaultImageHeight = imgLeftBtnParam.height;

        LinearLayout.LayoutParams textLeftTitleParam = (LinearLayout.LayoutParams)titleText.getLayoutParams();
        defaultTextLeftMargin = (int)(textLeftTitleParam.leftMargin / dpScale);

        RelativeLayout.LayoutParams imgRightBtnParam = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        defaultButtonWidth = imgRightBtnParam.width;
        defaultButtonHeight = imgRightBtnParam.height;

        // keep the background color of the layout as the default
        if(listItem != null && listItem.getType() == 2)
        {
            // Only type 2 rows capture the layout background; it stays 0 unless that background is
            // a ColorDrawable.
            defaultBackgroundColor = 0;
            Drawable drawback = (Drawable) itemView.getBackground();
            if(drawback instanceof ColorDrawable) {
                defaultBackgroundColor = ((ColorDrawable) drawback).getColor();
            }
        }
    }

    @Override
    public void bindListeners() {
        // Taps report this view's position with a left or right click event, and are dropped when
        // no event listener is attached.
        if(viewReady) {
            if(leftButton != null) {
                leftButton.setTag(position);
                leftButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        if(eventListener != null) {
                            eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_LEFT_CLICK, position, null);
                        }
                    }});
            }
            if(rightButton != null) {
                rightButton.setTag(position);
                rightButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        if(eventListener != null) {
                            eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK, position, null);
                        }
                    }});
            }
        }
    }

    @Override
    public void updateView() {
        if(viewReady == false){
            return;
        }
        // Rows of other types are ignored; the data must be an ItemData or the cast fails.
        if(listItem.getType() != 2){
            return;
        }
        ItemData data = (ItemData)listItem.getData();

        // background: resource first, then color, else the layout default
        if(data.getBackgroundResId() != 0) {
            itemView.setBackgroundResource(data.getBackgroundResId());
        }
        else {
            // Zero counts as no color, so the default captured in findViews is used instead.
            if (data.getBackgroundColor() != 0) {
                itemView.setBackgroundColor(data.getBackgroundColor());
            }
            else {
                itemView.setBackgroundColor(defaultBackgroundColor);
            }
        }

        // the cover image height decides the height of the item
        if(coverImage != null) {
            RelativeLayout.LayoutParams lpImage2 = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            // A height of zero or less restores the layout height, so an earlier update's height
            // does not persist.
            if(data.getImageHeight() > 0){
                lpImage2.height = data.getImageHeight();
            }
            else{
                lpImage2.height = defaultCoverHeight;
            }
            coverImage.setLayoutParams(lpImage2);
        }
        // left button: margin and image scale
        if (leftButton != null) {
            RelativeLayout.LayoutParams lpImage1 = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            // A positive data margin is used as given; otherwise the density-divided default is
            // applied.
            lpImage1.setMargins((data.getLeftMargin() > 0 ? data.getLeftMargin() : defaultLeftMargin),
                    lpImage1.topMargin,
                    lpImage1.rightMargin,
                    lpImage1.bottomMargin);
            leftButton.setLayoutParams(lpImage1);

            lpImage1 = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            // Scaling starts from the layout default each time, so repeated updates do not
            // compound; e.g. 40 by 40 at scale 0.5 gives 20 by 20.
            lpImage1.width = (int) (defaultImageWidth * data.getImageScale());
            lpImage1.height = (int) (defaultImageHeight * data.getImageScale());
            leftButton.setLayoutParams(lpImage1);

            // The left image is always the settings icon, decoded from resources on every update;
            // ItemData's path, URL and thumbnail are not read here.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_icon_bitmap);
            leftButton.setImageBitmap(bitmap);
            leftButton.setVisibility(VISIBLE);
        }


        if(titleText != null) {
            // The title margin follows the left button's rule: a positive data value, else the
            // stored default.
            if(data.getLeftMargin() > 0) {
                LinearLayout.LayoutParams lpText2 = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                lpText2.setMargins(data.getLeftMargin(),
                        lpText2.topMargin,
                        lpText2.rightMargin,
                        lpText2.bottomMargin);
                titleText.setLayoutParams(lpText2);
            }
            else{
                LinearLayout.LayoutParams lpText2 = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                lpText2.setMargins(defaultTextLeftMargin,
                        lpText2.topMargin,
                        lpText2.rightMargin,
                        lpText2.bottomMargin);
                titleText.setLayoutParams(lpText2);
            }

            // A null color leaves the current title color; ItemData starts it as black.
            if(data.getTextColor() != null) {
                titleText.setTextColor(data.getTextColor());
            }
            titleText.setText(data.getText());
        }

        if(subText != null) {
            // Sub text color and size apply only when set; otherwise the view keeps its current
            // ones.
            if(data.getSubTextVisible() == true) {
                if(data.getSubTextColor() != null) {
                    subText.setTextColor(data.getSubTextColor());
                }
                if(data.getSubTextSize() != 0) {
                    subText.setTextSize(data.getSubTextSize());
                }
                subText.setText(data.getSubText());
                subText.setVisibility(VISIBLE);
            }
            else{
                subText.setVisibility(GONE);
            }
        }

        if(progressText != null) {
            if(data.getProgressVisible()) {
                // The percent is printed unchanged, so ItemData's default of -1 would show as -1%.
                String percentText = String.valueOf(data.getProgressPercent()) + "%";
                progressText.setVisibility(VISIBLE);
                progressText.setText(percentText);
            }
            else{
                progressText.setText("");
                progressText.setVisibility(GONE);
            }
        }

        if(rightButton != null) {
            RelativeLayout.LayoutParams lpImage3 = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            // The right icon's size scales from its layout default by iconScale.
            lpImage3.width = (int)(defaultButtonWidth*data.getIconScale());
            lpImage3.height = (int)(defaultButtonHeight*data.getIconScale());
            rightButton.setLayoutParams(lpImage3);

            // The overlay tracks only the right icon here: shown with it and hidden without it,
            // whatever the progress state.
            if(data.getImageResId() != 0) {
                rightButton.setImageResource(data.getImageResId());
                rightButton.setVisibility(VISIBLE);
                overlayLayout.setVisibility(VISIBLE);
            }
            else {
                overlayLayout.setVisibility(GONE);
                rightButton.setVisibility(GONE);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.manual_list_image;
    }
}
