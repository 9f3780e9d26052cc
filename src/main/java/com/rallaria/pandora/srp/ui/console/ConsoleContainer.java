/*
 * Builds an in-app debug console for the screen-recording SDK: a panel inflated from a layout
 * whose radio groups and buttons send log level, video quality, floating-window and permission
 * actions to ScreenRecordAssistant. The panel starts collapsed into a small round button.
 * toggleConsoleSize switches it between that and its full size by flipping the isExpanded flag.
 * Dragging the inner root view moves it by changing that view's top and left margins inside this
 * container. show adds the container as a full-screen, non-focusable window and keeps the
 * WindowManager so that finish can remove it later.
 */
package com.rallaria.pandora.srp.ui.console;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.SRCommon;

public class ConsoleContainer extends FrameLayout {

    private FrameLayout rootView;
    private ScrollView scrollContainer;
    private TextView toggleButton;
    private LinearLayout consoleTitle;
    private WindowManager mWindowManager = null;

    // 上一次的坐标位置
    private float initialX, initialY;
    /**
     * Root-view margins and the raw screen touch point, captured at ACTION_DOWN. Each ACTION_MOVE
     * offsets the saved margins by how far the finger has moved since then, so the panel keeps its
     * offset from the finger instead of jumping to it.
     */
    private float initialTouchX, initialTouchY;

    /**
     * Holds the state before the next toggle. The constructor's toggleConsoleSize call flips this
     * initial true to false, so the console first appears collapsed.
     */
    private boolean isExpanded = true;

    public ConsoleContainer(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this container and returns the
        // container itself, so the later lookups through view search the whole inflated tree.
        View view = inflater.inflate(R.layout.psr_layout_console, this);

        view.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SrpUIController.getInstance().dismissConsole();
            }
        });

        LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(params);
        // Runs after inflation because each helper finds its controls by id in the inflated tree
        // and skips any control the layout lacks.
        addAllClick(this);
        rootView = view.findViewById(R.id.console_root);
        scrollContainer = view.findViewById(R.id.scroll_container);
        toggleButton = view.findViewById(R.id.btn_toggle);
        consoleTitle = view.findViewById(R.id.console_title);
        TextView btnScale = view.findViewById(R.id.btn_scale);
        btnScale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConsoleSize();
            }
        });

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConsoleSize();
            }
        });

        // 最外层拖动触摸事件
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LayoutParams containerParams = (LayoutParams) rootView.getLayoutParams();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        initialX = containerParams.leftMargin;
                        initialY = containerParams.topMargin;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Returning true on ACTION_DOWN claims the gesture, which is what lets
                        // this listener receive the following ACTION_MOVE events.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算悬浮窗新位置
                        float newX = initialX + (event.getRawX() - initialTouchX);
                        // Example: a left margin of 40, a down touch at raw x 300 and a move to
                        // raw x 350 give a new left margin of 40 + 50 = 90. The int cast below
                        // drops any fraction.
                        float newY = initialY + (event.getRawY() - initialTouchY);

                        containerParams.leftMargin = (int) newX;
                        containerParams.topMargin = (int) newY;
                        // Reassigning the params requests a new layout at the moved position.
                        rootView.setLayoutParams(containerParams);

                        return true;

                    case MotionEvent.ACTION_UP:
                        // The release is left unconsumed. The next gesture starts again from fresh
                        // ACTION_DOWN values.
                        return false;
                }
                return false;
            }
        });

        toggleConsoleSize();
    }

    private void addAllClick(View view) {
        addLogClick();
        addQualityClick();
        addFloatWindowClick();
        addPermissionClick();
    }

    private void addFloatWindowClick() {
        Button btnOpenFloatWindow = findViewById(R.id.btn_open_float_window);
        Button btnCloseFloatWindow = findViewById(R.id.btn_close_float_window);
        if (btnOpenFloatWindow != null) {
            btnOpenFloatWindow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
                }
            });
        }

        if (btnCloseFloatWindow != null) {
            btnCloseFloatWindow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.closeRecorderDialog();
                }
            });
        }
    }

    private void addLogClick() {
        // 日志等级
        RadioGroup logLevelGroup = findViewById(R.id.log_level_radio_group);
        if (logLevelGroup != null) {
            logLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The six radio buttons map to levels 0 (off) through 5 (all). A checked id
                    // that matches none of them leaves the level unchanged.
                    if (checkedId == R.id.log_level_off) {// 日志等级：关闭
                        ScreenRecordAssistant.setLoggerLevel(0);
                    } else if (checkedId == R.id.log_level_error) {// 日志等级：错误
                        ScreenRecordAssistant.setLoggerLevel(1);
                    } else if (checkedId == R.id.log_level_warning) {// 日志等级：警告
                        ScreenRecordAssistant.setLoggerLevel(2);
                    } else if (checkedId == R.id.log_level_info) {// 日志等级：信息
                        ScreenRecordAssistant.setLoggerLevel(3);
                    } else if (checkedId == R.id.log_level_debug) {// 日志等级：调试
                        ScreenRecordAssistant.setLoggerLevel(4);
                    } else if (checkedId == R.id.log_level_all) {// 日志等级：全部
                        ScreenRecordAssistant.setLoggerLevel(5);
                    }
                }
            });
        }
    }

    private void addPermissionClick() {
        Button btnRequestAlbumPermission = findViewById(R.id.btn_request_album_permission);
        Button btnRequestMicrophonePermission = findViewById(R.id.btn_request_microphone_permission);
        if (btnRequestAlbumPermission != null) {
            btnRequestAlbumPermission.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each permission request passes its own number with the permission name: 1000
                    // for storage and 1001 for audio.
                    ScreenRecordAssistant.requestSDKPermission(1000, "WRITE_EXTERNAL_STORAGE");
                }
            });
        }

        if (btnRequestMicrophonePermission != null) {
            btnRequestMicrophonePermission.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.requestSDKPermission(1001, "RECORD_AUDIO");
                }
            });
        }
    }

    private void addQualityClick() {
        RadioGroup qualityGroup = findViewById(R.id.quality_radio_group);
        if (qualityGroup != null) {
            qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Low, medium and high map to quality values 1, 2 and 3. Any other checked id
                    // leaves the quality unchanged.
                    if (checkedId == R.id.quality_low) {
                        ScreenRecordAssistant.setVideoQuality(1);
                    } else if (checkedId == R.id.quality_medium) {
                        ScreenRecordAssistant.setVideoQuality(2);
                    } else if (checkedId == R.id.quality_high) {
                        ScreenRecordAssistant.setVideoQuality(3);
                    }
                }
            });
        }
    }

    /**
     * Tests screen coordinates against the view's on-screen bounds. The comparisons are strict, so
     * a point lying exactly on an edge counts as outside.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // 点击位置在view的区域里
        return (x > viewX && x < (viewX + view.getWidth()) && (y > viewY && y < (viewY + view.getHeight())));
    }

    /**
     * Switches the root view between two looks. Collapsed is a 100 by 100 pixel white circle,
     * since a corner radius of 50 is half the side, showing only the toggle button. Expanded is a
     * wrap-content panel with the title and scroll area on a grey background at alpha 150 of 255
     * with 6-pixel corners, the later radius replacing the 0.
     */
    private void toggleConsoleSize() {
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        GradientDrawable drawable = new GradientDrawable();

        if (isExpanded) {
            // 收起
            params.width = 100;
            params.height = 100;
            consoleTitle.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.GONE);
            toggleButton.setVisibility(View.VISIBLE);

            drawable.setCornerRadius(50); // 设置圆角（单位：像素）
            drawable.setAlpha(255); // 设置透明度（0-255，0为完全透明，255为完全不透明）
            drawable.setColor(Color.WHITE);// 设置背景颜色

        } else {
            // 展开
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            consoleTitle.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.GONE);
            drawable.setCornerRadius(0);
            drawable.setColor(0xffc0c0c0);
            drawable.setAlpha(150);
            drawable.setCornerRadius(6);
        }

        // Background and size are applied together. The flag is flipped last so that the next call
        // takes the other branch.
        rootView.setBackground(drawable);
        rootView.setLayoutParams(params);
        isExpanded = !isExpanded;
    }

    /**
     * Does nothing unless show obtained a WindowManager.
     */
    public void finish() {
        if (mWindowManager != null) {
            mWindowManager.removeView(this);
        }
    }

    public void show(Context context) {
        // 全屏、不获取焦点的应用窗口
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Prefers the game activity's WindowManager and falls back to the window service of the
        // given context. If neither is available, the console is not added and finish later does
        // nothing.
        mWindowManager = SRCommon.getGameActivity() != null
                ? SRCommon.getGameActivity().getWindowManager() : null;
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (mWindowManager != null) {
            mWindowManager.addView(this, layoutParams);
        }
    }
}
