package cn.ixvito.android.yyk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvito.android.yyk.R;

import java.lang.ref.WeakReference;

/**
 * AlertDialog whose layout and buttons are driven by its own AlertController. Values set before
 * the dialog is first shown are only stored, and are applied to the views when onCreate runs.
 */
public class NoticeDialog extends AlertDialog implements DialogInterface {
	private NoticeDialog.AlertController controller;
	
    protected NoticeDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    /**
     * isCustomWindow() is called here, while the superclass constructor is still running and
     * before any subclass fields are set. An override must therefore return a constant rather than
     * read its own instance state.
     */
    protected NoticeDialog(Context context, int theme) {
        super(context, theme);
        if (!isCustomWindow()) {
            // FLAG_SECURE stops the window content from appearing in screenshots and on non-secure
            // displays. A subclass can turn this off by returning true from isCustomWindow().
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The controller has to exist before any setter below is used, because every setter
        // delegates to it.
        controller = new AlertController(context, this, getWindow());
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // The transparent background lets the notice_alert_dialog layout draw its own frame
        // instead of the theme's panel.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    /**
     * This is the hook that subclasses override to skip FLAG_SECURE. The default keeps the flag
     * on.
     */
    public boolean isCustomWindow() {
    	return false;
    }
    
	public void setSubTitle(CharSequence subTitle) {
		controller.setSubTitle(subTitle);
	}

    @Override
    public Button getButton(int whichButton) {
        // This returns null until onCreate has run, because the buttons are only looked up inside
        // setupButtons.
        return controller.getButton(whichButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is inflated here, so title, message and button values stored earlier
        // are copied into the views at this point.
        controller.setupDialog();
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
    	// The listener is wrapped in a handler Message whose what field is whichButton. Only the
    	// positive and negative buttons are accepted; any other value throws
    	// IllegalArgumentException.
    	controller.setButton(whichButton, text, listener, null);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
    	// When a Message is passed it replaces any listener, and a copy of it is sent on each
    	// click.
    	controller.setButton(whichButton, text, null, msg);
    }
    
    @Override
    public void setMessage(CharSequence message) {
        controller.setMessage(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        controller.setTitle(title);
    }

    @Override
    public void setView(View view) {
        controller.setCustomView(view);
    }
    
    /**
     * Set the view to display in the dialog along with the spacing around that view
     */
    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight,
	            int viewSpacingBottom) {
    	controller.setCustomView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    
    /**
     * Shows a notice with a single OK button. The OK listener does nothing, because the controller
     * dismisses the dialog after every button click anyway.
     */
    public static void showMessage(final Context context, final int resId) {
    	NoticeDialogBuilder dialogBuilder = new NoticeDialogBuilder(context);
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageRes(resId);

        dialogBuilder.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();    	
    }
    
    /**
     * Shows an OK/Cancel confirm dialog. okClick runs first and the dialog is dismissed
     * afterwards. Cancel only dismisses.
     */
    public static void showConfirm(Context context, int resId, OnClickListener okClick) {
    	NoticeDialogBuilder dialogBuilder = new NoticeDialogBuilder(context);
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageRes(resId);

        dialogBuilder.setPositiveButtonRes(R.string.ok, okClick);
        dialogBuilder.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();    	
    }
    
    public static void showMessageText(final Context context, String message) {
    	NoticeDialogBuilder dialogBuilder = new NoticeDialogBuilder(context);
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageText(message);

        dialogBuilder.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();    	
    }

    /**
     * onClickListener may be null. In that case no click message is built, but the button still
     * shows and still dismisses the dialog.
     */
    public static void showMessageWithListener(final Context context, final int resId, DialogInterface.OnClickListener onClickListener) {
    	NoticeDialogBuilder dialogBuilder = new NoticeDialogBuilder(context);
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageRes(resId);

        dialogBuilder.setPositiveButtonRes(R.string.ok, onClickListener);
        dialogBuilder.show();    	
    }
    
    public static void showMessageTextWithListener(final Context context, String message, DialogInterface.OnClickListener onClickListener) {
    	NoticeDialogBuilder dialogBuilder = new NoticeDialogBuilder(context);
        dialogBuilder.setTitleRes(R.string.notice);
        dialogBuilder.setMessageText(message);

        dialogBuilder.setPositiveButtonRes(R.string.ok, onClickListener);
        dialogBuilder.show();    	
    }
    
    /**
     * This builder keeps its own AlertParams and overrides create(), so the inherited
     * AlertDialog.Builder state is never used. That is why every inherited setter below is
     * redirected to a params-backed method.
     */
    public static class NoticeDialogBuilder extends AlertDialog.Builder {
    	private final NoticeDialog.AlertController.AlertParams params;

        /**
         * Constructor using a context for this builder and the {@link NoticeDialog} it
         * creates. The dialog uses the CustomDialog style.
         */
        public NoticeDialogBuilder(Context context) {
            super(context);
            params = new NoticeDialog.AlertController.AlertParams(context);
        }


        /**
         * Creates a {@link NoticeDialog} with the arguments supplied to this builder without
         * showing it. Use {@link #show()} to create and display it at once.
         */
        @Override
        public NoticeDialog create() {
            // Each call builds a new dialog from the same params, so a single builder can produce
            // several dialogs.
            final NoticeDialog dialog = new NoticeDialog(params.context);
            // The params are applied before show(), so the controller already holds the values
            // when onCreate calls setupDialog.
            params.apply(dialog.controller);

            dialog.setCancelable(params.cancelable);
            
            // The cancel listener is set even when it is null, which clears any listener. The key
            // listener is only set when one was given.
            dialog.setOnCancelListener(params.cancelListener);
            if (params.keyListener != null) {
                dialog.setOnKeyListener(params.keyListener);
            }
            return dialog;
        }

        public NoticeDialogBuilder setCancelableValue(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * Sets the message to display using the given resource id.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setMessageRes(int messageId) {
            // The resource is resolved now with the builder's context, not at show time.
            params.message = params.context.getText(messageId);
            return this;
        }

        /**
         * Sets the message to be displayed.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setMessageText(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * Sets the text and the click listener of the negative button.
         * 
         * @param resId The resource id of the text to display in the negative button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setNegativeButtonRes(int resId, final OnClickListener listener) {
            params.negativeButtonText = params.context.getText(resId);
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * Sets the text and the click listener of the negative button.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setNegativeButtonText(CharSequence text, final OnClickListener listener) {
            params.negativeButtonText = text;
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * Sets the callback that will be called if the dialog is canceled.
         * 
         * @see #setCancelable(boolean)
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setCancelListener(OnCancelListener listener) {
            params.cancelListener = listener;
            return this;
        }

        /**
         * Sets the callback that will be called if a key is dispatched to the dialog.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setKeyListener(OnKeyListener listener) {
            params.keyListener = listener;
            return this;
        }

        /**
         * Sets the text and the click listener of the positive button.
         * 
         * @param resId The resource id of the text to display in the positive button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setPositiveButtonRes(int resId, final OnClickListener listener) {
            params.positiveButtonText = params.context.getText(resId);
            params.positiveButtonListener = listener;
            return this;
        }

        /**
         * Sets the text and the click listener of the positive button.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setPositiveButtonText(CharSequence text, final OnClickListener listener) {
            params.positiveButtonText = text;
            params.positiveButtonListener = listener;
            return this;
        }

        /**
         * Sets the title to display in the dialog.
         * 
         * @param resId The resource id of the text to display in the dialog as the title
         */
        public NoticeDialogBuilder setTitleRes(int resId) {
            params.title = params.context.getText(resId);
            return this;
        }

        /**
         * Sets the title to display in the dialog.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setTitleText(CharSequence title) {
            params.title = title;
            return this;
        }

        /**
         * Sets the title icon to display in the dialog.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setIconRes(int iconRes) {
            params.iconRes = iconRes;
            return this;
        }


        /**
         * Sets a custom view to be the contents of the alert dialog.
         * 
         * @param view The view to use as the contents of the alert dialog.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public NoticeDialogBuilder setCustomView(View view) {
            params.customView = view;
            // Padding for the custom view is reset here, so only the controller's setter that
            // takes spacing values enables it.
            params.hasCustomPadding = false;
            return this;
        }

        /**
         * Creates a {@link NoticeDialog} with the arguments supplied to this builder and
         * shows it.
         */
        @Override
        public NoticeDialog show() {
            NoticeDialog dialog = create();
            dialog.show();
            return dialog;
        }

		/**
		 * The overrides from here down redirect AlertDialog.Builder's own setters into params.
		 * Without them, values set through the standard API would be lost by create().
		 */
		@Override
		public AlertDialog.Builder setCancelable(boolean cancelable) {
			this.setCancelableValue(cancelable);
			return this;
		}

		@Override
		public AlertDialog.Builder setMessage(int messageId) {
			this.setMessageRes(messageId);
			return this;
		}

		@Override
		public AlertDialog.Builder setMessage(CharSequence message) {
			this.setMessageText(message);
			return this;
		}

		@Override
		public AlertDialog.Builder setNegativeButton(int textId,
				OnClickListener listener) {
			this.setNegativeButtonRes(textId, listener);
			return this;
		}

		@Override
		public AlertDialog.Builder setNegativeButton(CharSequence text,
				OnClickListener listener) {
			this.setNegativeButtonText(text, listener);
			return this;
		}

		@Override
		public AlertDialog.Builder setOnCancelListener(OnCancelListener onCancelListener) {
			this.setCancelListener(onCancelListener);
			return this;
		}

		@Override
		public AlertDialog.Builder setOnKeyListener(OnKeyListener onKeyListener) {
			this.setKeyListener(onKeyListener);
			return this;
		}

		@Override
		public AlertDialog.Builder setPositiveButton(int textId,
				OnClickListener listener) {
			this.setPositiveButtonRes(textId, listener);
			return this;
		}

		@Override
		public AlertDialog.Builder setPositiveButton(CharSequence text,
				OnClickListener listener) {
			this.setPositiveButtonText(text, listener);
			return this;
		}

    	@Override
    	public AlertDialog.Builder setTitle(int titleId) {
    		this.setTitleRes(titleId);
    		return this;
    	}

    	@Override
    	public AlertDialog.Builder setTitle(CharSequence title) {
    		this.setTitleText(title);
    		return this;
    	}

    	@Override
    	public AlertDialog.Builder setView(View view) {
    		this.setCustomView(view);
    		return this;
    	}    	
    }    
    
 // 模范AlertDialog
    public static class AlertController {
        private final DialogInterface dialog;
        private final Window window;
        
        private CharSequence title;

        private CharSequence subTitle;

        private Integer titleIconRes;

        private CharSequence message;

        private View customView;

        private int customPaddingLeft;
        
        private int customPaddingTop;
        
        private int customPaddingRight;
        
        private int customPaddingBottom;
        
        // Whether we have a custom padding or not
        private boolean hasCustomPadding = false;
        
        private CharSequence positiveButtonText;

        private Message positiveButtonMessage;

        private CharSequence negativeButtonText;

        private Message negativeButtonMessage;

        private Button positiveButton;

        private Button negativeButton;
        
        private Handler handler;
        
        // Views
        private TextView titleView;
        
        private TextView subTitleView;
        
        private ImageView titleImageView;
        
        private TextView messageView;


        /**
         * Walks the view tree depth first, visiting children from last to first, and stops at the
         * first view that reports being a text editor.
         */
        static boolean containsTextEditor(View v) {
            // We use the View method that gets overridden by TextView so that we don't need to
            // care about the base implementation in TextView.
            if (v.onCheckIsTextEditor()) {
                return true;
            } else if (!(v instanceof ViewGroup)) {
                return false;
            } else {
                ViewGroup vg = (ViewGroup) v;
                int i = vg.getChildCount();
                while (i > 0) {
                    i--;
                    View child = vg.getChildAt(i);
                    if (containsTextEditor(child)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * One shared listener serves both buttons, and the clicked view is matched by identity.
         */
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message m = null;
                if (v == positiveButton && positiveButtonMessage != null) {
                    // A copy of the message is sent because a Message can be sent only once.
                    // Sending the copy keeps the stored one reusable for later clicks.
                    m = Message.obtain(positiveButtonMessage);
                } else if (v == negativeButton && negativeButtonMessage != null) {
                    m = Message.obtain(negativeButtonMessage);
                }
                if (m != null) {
                    m.sendToTarget();
                }

                // Post a message so we dismiss after the above handlers are executed
                handler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, dialog)
                        .sendToTarget();
            }
        };

        public AlertController(Context context, DialogInterface dialog, Window window) {
            this.dialog = dialog;
            this.window = window;
            // The handler is created on the thread that constructs the dialog, and that thread's
            // Looper runs the click callbacks.
            handler = new ButtonHandler(dialog);
        }

        /**
         * 初始化窗口上的各个按钮的状态，如果需要就设定，如果不需要就摧毁
         */
        private void setupButtons(LinearLayout parent) {
            int BIT_BUTTON_POSITIVE = 1;
            int BIT_BUTTON_NEGATIVE = 2;
            int whichButtons = 0;
            positiveButton = parent.findViewById(R.id.button1);
            positiveButton.setOnClickListener(buttonClickListener);
            if (TextUtils.isEmpty(positiveButtonText)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(positiveButtonText);
                positiveButton.setVisibility(View.VISIBLE);
                whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
            }
            negativeButton = parent.findViewById(R.id.button2);
            negativeButton.setOnClickListener(buttonClickListener);
            if (TextUtils.isEmpty(negativeButtonText)) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
                whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
            }
            // If neither button has text, the whole button panel is hidden so no empty bar
            // remains.
            if (whichButtons == 0) {
                parent.setVisibility(View.GONE);
            }
        }

        /**
         * 初始化消息内容的各个属性
         */
        private void setupMessage(LinearLayout parent) {
            messageView = parent.findViewById(R.id.message);
            if (messageView == null) {
                return;
            }
            // Only null hides the message. An empty string keeps the view visible with no text.
            if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
        

        /**
         * 初始化子标题
         * 
         * @param parent
         */
        private boolean setupSubTitle(LinearLayout parent) {
            // A null or empty subtitle hides the view. The return value reports whether the
            // subtitle is shown.
            boolean hasSubTitle = !TextUtils.isEmpty(subTitle);
            
            subTitleView = parent.findViewById(R.id.subTitle);
            if (hasSubTitle) {
                // Only display the text if we have it
            	subTitleView.setText(subTitle);
            } else {
                // Gone
            	subTitleView.setVisibility(View.GONE);
            }
            
            return hasSubTitle;        	
        }

        /**
         * 初始化标题
         * 
         * @param parent
         */
        private boolean setupTitle(LinearLayout parent) {
            boolean hasTitle = !TextUtils.isEmpty(title);
            
            titleView = parent.findViewById(R.id.title);
            if (hasTitle) {
                // Only display the text if we have it
                titleView.setText(title);
            } else {
                // Gone
                titleView.setVisibility(View.GONE);
            }
            
            return hasTitle;
        }
        
        /**
         * 初始化图标
         * 
         * @param parent
         */
        private boolean setupTitleImage(LinearLayout parent) {
            // The icon is shown only when a resource id was set. It is drawn as the view's
            // background.
            boolean hasTitle = titleIconRes != null;
            
            titleImageView = parent.findViewById(R.id.titleImage);
            if (hasTitle) {
                // Only display the icon if we have it
                titleImageView.setVisibility(View.VISIBLE);
                titleImageView.setBackgroundResource(titleIconRes);
            } else {
                // Gone
            	titleImageView.setVisibility(View.GONE);
            }
            
            return hasTitle;
        }
        
        /**
         * 初始化窗口中的各个必须的元素
         */
        private void setupViews() {
        	// These lookups need setContentView to have run already, which setupDialog guarantees.
        	LinearLayout topPanel = window.findViewById(R.id.topPanel);
        	// 只显示有内容的显示区，例如消息，输入组件.
        	setupTitle(topPanel);
        	setupSubTitle(topPanel);
        	setupTitleImage(topPanel);
        	
        	LinearLayout centralPanel = window.findViewById(R.id.contentPanel);
        	setupMessage(centralPanel);
        	
        	LinearLayout buttonPanel = window.findViewById(R.id.buttonPanel);
        	setupButtons(buttonPanel);
        	
        	// 加载自定义视图
        	if (customView != null) {
        		FrameLayout custom = window.findViewById(R.id.custom);
        		// The custom view always fills the width and wraps its height.
        		custom.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        		if (hasCustomPadding) {
        			custom.setPadding(customPaddingLeft, customPaddingTop, customPaddingRight, customPaddingBottom);
        		}
        	}
        }

        public Button getButton(int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    return positiveButton;
                case DialogInterface.BUTTON_NEGATIVE:
                    return negativeButton;
                default:
                    return null;
            }
        }

        /**
         * This must run after the window has been created, as it is from onCreate. The focus flags
         * are set before setContentView.
         */
        public void setupDialog() {
            // Unless the custom view contains a text editor, keep the window
            // from taking the input method focus.
            if (customView == null || !containsTextEditor(customView)) {
                // FLAG_ALT_FOCUSABLE_IM keeps the soft keyboard from attaching to this window. It
                // is left off when the custom view has a text field, so that field can still get
                // keyboard input.
                window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            window.setContentView(R.layout.notice_alert_dialog);
            setupViews();
        }
        
        public void setButton(int whichButton, CharSequence text, 
                OnClickListener listener, Message msg) {

            // An explicitly given message takes priority over the listener.
            if (msg == null && listener != null) {
                msg = handler.obtainMessage(whichButton, listener);
            }

            switch (whichButton) {

                case DialogInterface.BUTTON_POSITIVE:
                    positiveButtonText = text;
                    positiveButtonMessage = msg;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    negativeButtonText = text;
                    negativeButtonMessage = msg;
                    break;

                default:
                    throw new IllegalArgumentException("Button does not exist");
            }
        }
        
        public void setMessage(CharSequence message) {
            this.message = message;
            if (messageView != null) {
                messageView.setText(message);
            }
        }

        public void setSubTitle(CharSequence subTitle) {
            this.subTitle = subTitle;
            if (subTitleView != null) {
            	subTitleView.setText(subTitle);
            }
        }

        /**
         * @param title The title to display in this dialog's window.
         */
        public void setTitle(CharSequence title) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        /**
         * @param iconRes The icon to display in this dialog's window.
         */
        public void setTitleImage(Integer iconRes) {
            this.titleIconRes = iconRes;
            if (messageView != null) {
            	titleImageView.setBackgroundResource(titleIconRes);
            }
        }

        /**
         * Set the view to display in that dialog.
         */
        public void setCustomView(View view) {
            // Setting a view without spacing clears any padding set earlier.
            customView = view;
            hasCustomPadding = false;
        }

        public void setCustomView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight,
	            int viewSpacingBottom) {
            customView = view;
            hasCustomPadding = true;
            customPaddingLeft = viewSpacingLeft;
            customPaddingTop = viewSpacingTop;
            customPaddingRight = viewSpacingRight;
            customPaddingBottom = viewSpacingBottom;        	
        }
        
        
        /**
         * Plain holder for builder values. cancelable defaults to true.
         */
        public static class AlertParams {
            public final Context context;

            public CharSequence title;

            public Integer iconRes;

            public CharSequence message;

            public View customView;

            public int customPaddingLeft;
            
            public int customPaddingTop;
            
            public int customPaddingRight;
            
            public int customPaddingBottom;
            
            // Whether we have a custom padding or not
            public boolean hasCustomPadding = false;
            
            public CharSequence positiveButtonText;

            public DialogInterface.OnClickListener positiveButtonListener;

            public CharSequence negativeButtonText;

            public DialogInterface.OnClickListener negativeButtonListener;

            public boolean cancelable;

            public DialogInterface.OnCancelListener cancelListener;

            public DialogInterface.OnKeyListener keyListener;

            public AlertParams(Context context) {
                this.context = context;
                cancelable = true;
            }
            
            /**
             * Null fields are skipped, so the controller keeps its defaults for anything the
             * builder left unset.
             */
            public void apply(NoticeDialog.AlertController dialog) {

                if (title != null) {
                    dialog.setTitle(title);
                }

                if (message != null) {
                    dialog.setMessage(message);
                }

                if (iconRes != null) {
                    dialog.setTitleImage(iconRes);
                }

                if (positiveButtonText != null) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText,
                            positiveButtonListener, null);
                }

                if (negativeButtonText != null) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
                            negativeButtonListener, null);
                }

                if (customView != null) {
                    if (hasCustomPadding) {
                    	dialog.setCustomView(customView, customPaddingLeft, customPaddingTop, customPaddingRight, customPaddingBottom);
                    } else {
                    	dialog.setCustomView(customView);
                    }
                }
            }
        }

        /**
         * The handler runs click listeners and dismisses the dialog. It holds the dialog only
         * through a WeakReference, so a listener can receive null if the dialog has already been
         * collected.
         */
        private static final class ButtonHandler extends Handler {
            // Button clicks have Message.what as the BUTTON{1,2,3} constant
            private static final int MSG_DISMISS_DIALOG = 1;

            private WeakReference<DialogInterface> dialogRef;

            public ButtonHandler(DialogInterface dialog) {
                dialogRef = new WeakReference<DialogInterface>(dialog);
            }

            @Override
            public void handleMessage(Message msg) {
                // A button message carries the OnClickListener in obj. A dismiss message carries
                // the dialog in obj.
                switch (msg.what) {

                    case DialogInterface.BUTTON_POSITIVE:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
                        break;

                    case MSG_DISMISS_DIALOG:
                        ((DialogInterface) msg.obj).dismiss();
                }
            }
        }
    }    
}
