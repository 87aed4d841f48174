/*
 * Wraps an Android Dialog whose layout and interactive view ids come from a DialogConfig given at
 * construction. The constructors inflate that layout at once. regAlertListener, also reached
 * through setActionListener, walks the configured ids and binds each view by its type. Clicks,
 * check changes, list item clicks and text edits all go to one DialogActionListener, whose default
 * methods pass each event on to other callback names. findViewByTag walks the same ids to find a
 * view by its integer tag, which the TAG_* constants name.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.Objects;

import app.log.TunnelSettings;
import app.resource2.StringIds;

public class CustomDialog extends Dialog {
    DialogConfig config;
    protected Context context;
    public static int TAG_ID_1700 = 1700;
    public static int TAG_ID_1701 = 1701;
    public static int TAG_ID_1702 = 1702;
    public static int TAG_ID_1703 = 1703;
    public static int TAG_ID_1704 = 1704;
    public static int TAG_ID_1705 = 1705;
    public static int TAG_ID_1708 = 1708;
    // Tags the dialog builders put on their views; each role keeps one value under the names callers use.
    public static final int TAG_BUTTON_ONE = 1700, TAG_POSITIVE = 1700, TAG_CONFIRM = 1700, TAG_ID_OK = 1700,
            TAG_FIRST_BUTTON = 1700, BUTTON_TAG_OK = 1700, TAG_CONFIRM_BUTTON = 1700, TAG_BUTTON_OK = 1700,
            TAG_BUTTON_CONFIRM = 1700, TAG_OK = 1700, TAG_RETRY = 1700;
    public static final int TAG_BUTTON_TWO = 1701, TAG_NEGATIVE = 1701, TAG_CANCEL = 1701, TAG_ID_CANCEL = 1701,
            TAG_SECOND_BUTTON = 1701, BUTTON_TAG_CANCEL = 1701, TAG_CANCEL_BUTTON = 1701, TAG_BUTTON_CANCEL = 1701;
    /**
     * BUTTON_POSITIVE and BUTTON_NEGATIVE reuse the 1700 and 1701 values of the two-button roles,
     * while all single-button names share 1702.
     */
    public static final int TAG_SINGLE_BUTTON = 1702, TAG_SINGLE = 1702, BUTTON_SINGLE = 1702, BUTTON_POSITIVE = 1700, BUTTON_NEGATIVE = 1701;
    public static final int TAG_CONTENT = 1703, TAG_MESSAGE = 1704, TAG_INFO = 1705, TAG_CLOSE = 1708;
    final String TAG = "CustomDialog";

    public CustomDialog(Context ctx, DialogConfig config) {
        super(ctx, StringIds.stringId);
        this.context = ctx;
        this.config = config;
        // The layout is inflated before the constructor returns, so findViewById works on the new
        // dialog at once; layoutRes must be set on the config beforehand.
        setContentView(config.layoutRes);
    }

    public CustomDialog(Context ctx, DialogConfig config, int dialogStyle) {
        super(ctx, dialogStyle);
        this.context = ctx;
        this.config = config;
        setContentView(config.layoutRes);
    }

    /**
     * 绑定DialogListener 到diglog中加入BTN 的点击事件
     */
    public void regAlertListener(final DialogActionListener listener) {
        try {
            if (config.itemIds == null)  return;

            // The unchecked cast makes each element be cast to Integer as the loop takes it; a
            // non-Integer entry throws here, outside the inner try, so the outer catch ends
            // binding for every id after it.
            for (Integer i : (List<Integer>) config.itemIds) {
                try {
                    // An id absent from the layout gives null, which matches none of the branches
                    // below and is skipped. The order of the type tests matters: CheckBox extends
                    // Button through CompoundButton, so it is tested first to get a check-change
                    // listener rather than a click listener.
                    final View v = findViewById(i);

                    // 如果Dialog中存在CheckBox 将id与Listener绑定
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The listener may be null; the typed branches still install
                                // handlers and check for null only when an event arrives, so they
                                // then do nothing.
                                if (listener != null)
                                    listener.onCheckedChange(buttonView, isChecked);
                            }
                        });
                    }
                    // 若存在Button 类型 将id与Listener绑定
                    else if (v instanceof Button) {
                        ((Button) v).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null)
                                    listener.onViewClick(v);
                            }
                        });
                    } else if (v instanceof ImageView) {
                        ((ImageView) v).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null)
                                    listener.onViewClick(v);
                            }
                        });
                    } else if (v instanceof ListView) {
                        ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView parent, View view, int position, long id) {
                                if (listener != null)
                                    listener.onItemClick2(parent, view, position, id);
                            }
                        });
                    } else if (v instanceof EditText) { // 输入Dialog
                        ((EditText) v).addTextChangedListener(new android.text.TextWatcher() {
                            // Text events are forwarded only when the listener is a
                            // DialogListener, so a plain DialogActionListener gets none of them.
                            // addTextChangedListener adds rather than replaces, so each new
                            // registration adds another watcher to the same EditText.
                            public void afterTextChanged(Editable s) {
                                if (listener != null && listener instanceof DialogListener) {
                                    ((DialogListener) listener).afterTextChanged2(s);
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                                if (listener != null && listener instanceof DialogListener) {
                                    ((DialogListener) listener).beforeTextChanged2(s, start, count, after);
                                }
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                                if (listener != null && listener instanceof DialogListener) {
                                    ((DialogListener) listener).onTextChanged2(s, start, before, count);
                                }
                            }
                        });
                    }
                    else if (Objects.nonNull(v) && listener != null) {
                        // Any other non-null view gets a plain click handler, but only when a
                        // listener is given; unlike the typed branches, a null listener installs
                        // nothing here.
                        v.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onViewClick(v);
                            }
                        });
                    }
                } catch (Exception e) {
                    TunnelSettings.logStageB(TAG, "regAlertListener", e.getMessage());
                    // 应急日志
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            TunnelSettings.logStageB(TAG, "regAlertListener", e.getMessage());
            // 应急日志
            e.printStackTrace();
        }
    }

    /**
     * Searches only the configured ids, in list order, and returns the first view whose tag equals
     * id; for example, TAG_POSITIVE finds the view tagged 1700. It returns null when itemIds is
     * null or nothing matches.
     */
    public View findViewByTag(int id) {
        try {
            if (config.itemIds == null) {
                return null;
            }
            for (Integer i : (List<Integer>) config.itemIds) {
                View v = findViewById(i);
                if (v != null) {
                    // Unboxing throws for a view whose tag is null or not an Integer; the catch
                    // then logs it and the method returns null, even if a later id would match.
                    int vTag = (int) v.getTag();
                    if (vTag == id)
                        return v;
                }
            }
        } catch (Exception e) {
            TunnelSettings.logStageB(TAG, "findViewByTag", e.getMessage());
            // 应急日志
            e.printStackTrace();
        }
        return null;
    }


    // dialog点击事件回调接口
    // Implementers override one of the names given to each callback; the first one calls the others.
    public interface DialogActionListener {
        default void onViewClick(View view) { onButtonClick(view); }

        default void onButtonClick(View view) {}

        default void onCheckedChange(CompoundButton view, boolean isChecked) { onCheckedChanged(view, isChecked); }

        default void onCheckedChanged(CompoundButton view, boolean isChecked) {}

        /**
         * Every list item click calls all three item callbacks in this order, so an implementer
         * that overrides more than one of them gets the event more than once.
         */
        default void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            onItemClick(parent, view, position, id);
            onListItemClick(parent, view, position, id);
            onItemSelect(parent, view, position, id);
        }

        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

        default void onListItemClick(AdapterView<?> parent, View view, int position, long id) {}

        default void onItemSelect(AdapterView<?> parent, View view, int position, long id) {}
    }

    /** The names callers give the click listener. */
    public interface Callback extends DialogActionListener {}

    public interface itemCallback extends DialogActionListener {}

    /**
     * Only an instance of this subtype gets EditText changes from regAlertListener; its methods
     * mirror TextWatcher's with a 2 suffix and do nothing by default.
     */
    public interface DialogListener extends DialogActionListener {
        default void afterTextChanged2(Editable s) {}

        default void beforeTextChanged2(CharSequence s, int start, int count, int after) {}

        default void onTextChanged2(CharSequence s, int start, int before, int count) {}
    }

    public interface InputDialogListener extends DialogListener {}

    /**
     * Calling it again replaces the click, check and item listeners on the views, because those
     * setters hold one listener each.
     */
    public void setActionListener(DialogActionListener listener) {
        regAlertListener(listener);
    }

    // 对话框布局设置
    public static class DialogConfig {
        int layoutRes = 0;
        /**
         * A raw list of view ids, each read as an Integer by regAlertListener and findViewByTag;
         * null means no view is bound or searched.
         */
        List itemIds;

        public void setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public void setItemIds(List itemIds) {
            this.itemIds = itemIds;
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // This only controls cancelling on an outside touch; the base Dialog.setCancelable is
        // never called, so back-key cancelling stays as the Dialog had it.
        setCanceledOnTouchOutside(cancelable);
    }
}
