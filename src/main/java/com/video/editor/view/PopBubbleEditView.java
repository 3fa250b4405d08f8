/*
 * Shows a bottom-anchored popup for editing a BubbleTextView. It holds an EditText whose every
 * change is forwarded to an OnTextSendListener, toolbar buttons for bold, italic and the soft
 * keyboard, and two panels that list colors and paged fonts. The constructor builds the popup,
 * binds its views, sets up both lists, starts keyboard-height tracking and loads the font config,
 * either from a cached JSON file or over HTTP with one fallback URL. The parsed fonts fill three
 * parallel lists, and a handler message then resets the font adapter to the first page. Later
 * pages are appended as the grid is scrolled to its end. Color and font picks are applied to the
 * bubble most recently passed to showEditor.
 */
package com.video.editor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import com.blankj.utilcode.util.FileIOUtils;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.FontListAdapter;
import com.video.editor.adapter.TextColorAdapter;
import com.video.editor.bean.NetFont;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.HttpUtil;
import com.video.editor.util.KeyboardHeightObserver;
import com.video.editor.util.KeyboardHeightProvider;
import com.video.editor.util.NetFontThumbnailLoader;
import com.video.editor.util.TypefaceResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Bubble editing popup window
 * Include input text, font color button, keyboard wake-up button, etc.
 */

public class PopBubbleEditView implements View.OnClickListener, FontListAdapter.IFontListAction , TextColorAdapter.TextColorAction ,KeyboardHeightObserver{
    /**
     * Inflated layout of the popup; it is null until createPopup runs, and bindViews looks up
     * every control inside it.
     */
    private View contentView;
    /**
     * Started in the constructor and reports back through onKeyboardHeightChanged, which resizes
     * the popup to make room for the keyboard.
     */
    private KeyboardHeightProvider keyboardProvider;             //keyboard height provider
    private PopupWindow popupWindow;
    private String logTag = PopBubbleEditView.class.getSimpleName();
    EditText editContent;                                        //editor
    ImageView confirmButton;
    private TextColorAdapter colorAdapter;                       //color keyboard adapter
    private FontListAdapter fontAdapter;                         //font keyboard adapter
    private static final int MSG_INIT_FONT_RESOURCE = 1;
    private int selectedIndex = -1;
    /**
     * Largest keyboard height reported so far; it never shrinks, so the popup keeps its full
     * height after the keyboard closes and the color or font panel can use that space.
     */
    private int keyboardHeight = 0;
    private Context context;
    private ImageView colorButton;                               //show the button of color keyboard
    private ImageView fontButton;                                //show the button of font keyboard
    private ImageView keyboardButton;                            //show the software keyboard
    private ScrollView colorListLayout;
    private LinearLayout fontListLayout;
    private RecyclerView colorList;                              //color keyboard list view
    private RecyclerView fontList;                               //font keyboard list view
    private ImageView boldButton;                                //change font bold
    private ImageView italicButton;                              //change font italic
    private BubbleTextView currentBubble;
    private String lastText;                                     //last entered text
    private boolean keyboardShown;                               //check if keyboard is displayed
    /**
     * Layout manager for font RecyclerView
     */
    GridLayoutManager fontLayoutManager;
    /**
     * Number of font previews appended per page, both for the first page and for each
     * scroll-triggered page.
     */
    private final int pageSize = 10;                             //quantity of each page
    /**
     * fontNames, fontPreviews and fontUrls are filled together from the same NetFont entries, so a
     * given index refers to the same font in all three lists.
     */
    private List<String> fontNames = new ArrayList<String>();    //font name
    private List<String> fontPreviews = new ArrayList<String>(); //font preview image url
    private List<String> fontUrls = new ArrayList<String>();     // tf file URL for font loading
    /**
     * Config locations: the primary is always tried first, and the backup is requested once if the
     * primary request fails.
     */
    private String primaryConfigUrl = "http://203.0.113.10/posterMake/fonts_cfg/fonts_cfg.txt";
    private String backupConfigUrl = "http://203.0.113.11/posterMake/fonts_cfg/fonts_cfg.txt";

    /**
     * Adapter position of the last visible grid item, written by onScrolled and read when
     * scrolling goes idle to decide whether to load another page.
     */
    private int lastVisiblePosition = 0;                         //last visible item position, updated while scrolling
    // main handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this object. The font-config paths post to it so that list setup happens after the
     * font lists are filled.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_FONT_RESOURCE:
                    // reloadFonts is only posted here, so it runs after initFontList below has
                    // reattached the adapter and listener. The adapter is then cleared and
                    // refilled with the first page.
                    scheduleReload();
                    initFontList();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fonts parsed from the config JSON; it is replaced on every parse, and a null or empty result
     * leaves the three URL and name lists unchanged.
     */
    public List<NetFont> netFonts = new ArrayList<NetFont>();
    private boolean fontMode = true;                             //Switch value of font list and color list. When it is true, the font list is displayed
    private boolean pendingFlag = false;

    /**
     * Initialize the string frame popup window
     */
    public PopBubbleEditView(Context context) {
        // The order matters: bindViews needs the contentView from createPopup, and initColorList
        // needs the RecyclerViews found by bindViews.
        this.context = context;
        createPopup();          // Add popup window
        bindViews();            // Contact layout control
        initColorList();        // Initialize color list control
        // The context is cast to VideoEditActivity, so this popup can only be built from that
        // activity.
        keyboardProvider = new KeyboardHeightProvider((VideoEditActivity) context);            //height of keyboard
        keyboardProvider.start();
        keyboardProvider.setKeyboardHeightObserver(this);
        // If the cache file exists, it is read and parsed right here on the constructor's thread.
        // Otherwise an asynchronous HTTP request fills the lists later.
        loadFontConfig(primaryConfigUrl);                //load the configuration file of font
    }

    /**
     * Initialize the color list
     */
    public void initColorList() {
        // Six colors per row; the adapter is created once and reused if this method runs again.
        colorList.setHasFixedSize(false);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        colorList.setLayoutManager(layoutManager);
        if (colorAdapter == null) {
            colorAdapter = new TextColorAdapter(context, this);
        }
        colorList.setAdapter(colorAdapter);
        // The font grid is set up here as well, so the first font adapter is built before
        // loadFontConfig has added any previews and starts with an empty page.
        initFontList();
    }
    
    /**
     * Can run more than once, because each config load re-runs it through the handler. It rebuilds
     * the layout manager and reattaches the existing adapter and a fresh scroll listener.
     */
    private void initFontList() {
        fontList.setHasFixedSize(false);
        fontLayoutManager = new GridLayoutManager(context, 2);
        fontList.setLayoutManager(fontLayoutManager);
        // The adapter is created only on the first call, with previews 0 to pageSize and
        // references to the shared URL and name lists. Later calls keep it and rely on reloadFonts
        // to refill it.
        if (fontAdapter == null) {
            fontAdapter = new FontListAdapter(context, this, sliceFontUrls(0, pageSize),
                    fontUrls, fontNames, 0);
        }
        fontList.setAdapter(fontAdapter);
        // Old listeners are removed first so that repeated calls do not stack scroll listeners and
        // trigger several page loads for a single scroll.
        fontList.clearOnScrollListeners();
        fontList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The newState parameter is zero when the scroll state is idle,
                // so the next page is loaded when scrolling has stopped at the bottom
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads the next page when scrolling stops on the adapter's last item. For
                    // example, with a remote count of 10 and the last visible position at 9 of 10
                    // items, previews 10 to 19 are requested.
                    if (!fontAdapter.isLoading()
                            && lastVisiblePosition + 1 == fontAdapter.getItemCount()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFontPage(fontAdapter.getRemoteCount(),
                                        fontAdapter.getRemoteCount() + pageSize);
                            }
                        });
                    }
                    // While the adapter reports loading, the same request fires one item earlier,
                    // when the last visible position is two below the item count.
                    if (fontAdapter.isLoading()
                            && lastVisiblePosition + 2 == fontAdapter.getItemCount()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFontPage(fontAdapter.getRemoteCount(),
                                        fontAdapter.getRemoteCount() + pageSize);
                            }
                        });
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //Find the position of the last item displayed by slide
                lastVisiblePosition = fontLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Initializing the control on the interface
     */
    public void bindViews() {
        editContent = contentView.findViewById(R.id.ed_content);       //editor
        confirmButton = contentView.findViewById(com.video.editor.coom.R.id.iv_confirm);   //confirm button
        colorButton = contentView.findViewById(R.id.text_color);     //color button
        colorButton.setOnClickListener(new SelectColorBtnClick());               //Monitor click event when clicked
        colorListLayout = contentView.findViewById(R.id.colorlist_layout);        //layout of color keyboard
        fontListLayout = contentView.findViewById(R.id.fontlist_layout);       //layout of font keyboard
        fontButton = contentView.findViewById(R.id.text_font);                    //font button
        fontButton.setOnClickListener(new SelectFontBtnClick());
        colorList = contentView.findViewById(R.id.paint_color_list);           //color list
        fontList = contentView.findViewById(R.id.paint_font_list);             //font list
        boldButton = contentView.findViewById(R.id.text_bold);                    //bold button
        italicButton = contentView.findViewById(R.id.text_italic);                //italic button
        keyboardButton = contentView.findViewById(R.id.text_keyboard);            //keyboard button

        // The EditText, confirm, bold, italic and keyboard buttons share onClick below, while the
        // color and font buttons have their own listener classes.
        editContent.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        // Every text change, including text set from code in showEditor, goes through this watcher
        // to the OnTextSendListener.
        editContent.addTextChangedListener(textWatcher); //Change the listening character on the editor content
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
    }

    /**create a popup window
     * using out screen
     * with keyboard
     * set focusable
     */
    public void createPopup() {
        // On a repeat call the earlier popup is dismissed before its view and window are replaced.
        if (contentView != null) {
            // Dismiss the previous popup before creating a new one
            popupWindow.dismiss();
        }
        contentView = LayoutInflater.from(context).inflate(com.video.editor.coom.R.layout.pop_bubble_edit_view, null);
        // Focusable at creation so the EditText inside can receive keyboard input.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The window is not resized by the keyboard; its height is set by hand in
        // onKeyboardHeightChanged instead.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A background drawable is set together with outside-touchable, so touches outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupDismissListener());
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Defers reloadFonts to a later main-looper pass instead of running it within the current
     * message.
     */
    private void scheduleReload() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reloadFonts();
            }
        });
    }

    /**
     * Clears whatever pages the adapter held, then appends previews 0 to pageSize from the freshly
     * filled lists.
     */
    public void reloadFonts() {
        //first empty the font list
        fontAdapter.clearFonts();
        updateFontPage(0, pageSize);        //load the first page
    }

    /**
     * Update the font list of a page
     * @param start initial position
     * @param end result position
     */
    private void updateFontPage(int start, int end) {
        // sliceFontUrls clips the range to the available previews. With 23 previews, 20 to 30
        // yields 3 items, and 30 to 40 yields none, which tells the adapter through
        // appendFonts(null, false) that there are no more pages.
        List<String> urls = sliceFontUrls(start, end);
        if (urls == null) {
            Toast.makeText(context, "Request failure", Toast.LENGTH_SHORT).show();
        }
        if (urls.size() > 0) {
            fontAdapter.appendFonts(urls, true);
        } else {    // Call funciton like this when number of page exceed the font num
            fontAdapter.appendFonts(null, false);
        }
    }

    /**
     * Get the font preview urls of a page
     *
     * @param start initial position
     * @param end   result position
     * @return the font preview urls in the range
     */
    private List<String> sliceFontUrls(int start, int end) {
        // Indexes past the end of fontPreviews are skipped rather than failing, so the result can
        // be shorter than end minus start, or empty.
        List<String> urls = new ArrayList<String>();
        for (int i = start; i < end; i++) {
            if (i < fontPreviews.size()) {
                urls.add(fontPreviews.get(i));
            }
        }
        return urls;
    }

    /**
     * The cached file fontJson.json in the font directory takes precedence over the network, and
     * cfgUrl is only used when that file is absent.
     */
    private void loadFontConfig(String cfgUrl) {
        //Load the font configuration file and parse the content
        File file = new File(TypefaceResourceUtils.getFontDirectory(context) + File.separator +"fontJson.json");
        // In the cached path the lists are appended to without being cleared first; the
        // constructor is the only caller shown here.
        if (file.exists()) {
            Log.d(logTag, "loadNetFontThumbnail: " + cfgUrl);
            String result = FileIOUtils.readFile2String(file);
            Log.d(logTag, "loadNetFontThumbnail: fontConfigText = " + result);
            //Parse json category and encapsulate in netfonts
            netFonts = NetFontThumbnailLoader.parseNetFonts(result);
            // Per-entry exceptions are caught, so one bad entry does not stop the loop. Because
            // the three adds run in order, a failure partway through can leave the lists with
            // different lengths.
            if (netFonts != null && netFonts.size() != 0) {
                for (int i = 0; i < netFonts.size(); i++) {
                    try {         //捕获字符串无法匹配时可能产生的异常
                        fontUrls.add(netFonts.get(i).url);
                        fontNames.add(netFonts.get(i).name);
                        fontPreviews.add(netFonts.get(i).previewUrl);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Initialize the font list ui
            Message msg = messageHandler.obtainMessage();
            // Queues MSG_INIT_FONT_RESOURCE, which reinitializes the font grid and reloads its
            // first page from the lists just filled.
            msg.what = MSG_INIT_FONT_RESOURCE;
            messageHandler.sendMessage(msg);
        } else {
            // The callbacks run off the main thread, so the code that touches the lists and the UI
            // is posted back to mainHandler.
            HttpUtil.sendRequest(cfgUrl, null, new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(logTag, "onResponse: onFailure = ");
                    // The backup is tried only when the failed URL is not already the backup, so
                    // there is at most one retry.
                    if (!cfgUrl.equals(backupConfigUrl)) {
                        loadFontConfig(backupConfigUrl);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed and sent down the failure path, so it also
                    // falls back to the backup URL.
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    String responseText = response.body().string();
                    try {
                        // The raw response is cached, which makes later constructions read the
                        // file instead of requesting the URL. A write error is only printed, and
                        // the parse still goes ahead.
                        writeFile(responseText, TypefaceResourceUtils.getFontDirectory(context),"fontJson.json");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(logTag, "onResponse: responseText = " + responseText);
                    // the lists are read on the main thread, so they are refilled there
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // These lists are cleared before refilling, unlike the cached path, so
                            // a response replaces any earlier contents.
                            fontUrls.clear();
                            fontNames.clear();
                            fontPreviews.clear();
                            if (!TextUtils.isEmpty(responseText)) {        //Determine if the string is empty
                                //Parse json category and encapsulate in netfonts
                                netFonts = NetFontThumbnailLoader.parseNetFonts(responseText);
                                if (netFonts != null && netFonts.size() != 0) {
                                    for (int i = 0; i < netFonts.size(); i++) {
                                        try {         //捕获字符串无法匹配时可能产生的异常
                                            fontUrls.add(netFonts.get(i).url);
                                            fontNames.add(netFonts.get(i).name);
                                            fontPreviews.add(netFonts.get(i).previewUrl);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Initialize the font list ui
                            Message msg = messageHandler.obtainMessage();
                            msg.what = MSG_INIT_FONT_RESOURCE;
                            messageHandler.sendMessage(msg);
                        }
                    });
                }
            });
        }
    }


    /**
     * 在指定文件夹下根据字符串创建指定文件名的文件
     *
     * @param content 文件内容，一个字符串
     * @param filePath 文件夹路径
     * @param fileName 文件名
     */
    public static void writeFile(String content, String filePath, String fileName) throws Exception {
        //检查文件夹是否存在
        File dirTree = new File(filePath);
        // Missing parent directories are created first. The file is then written with the
        // content's bytes in the platform default charset, and any existing content is replaced.
        if (!dirTree.exists()){
            //指定文件夹不存在时，创建目录
            dirTree.mkdirs();
        }
        //检查文件是否存在
        File file = new File(filePath+"/"+ fileName);
        if (!file.exists()){
            //文件不存在，则创建文件
            file.createNewFile();
        }
        //写入文件
        byte buffer [] = content.getBytes();
        // Opening a FileOutputStream without append mode truncates an existing file.
        FileOutputStream out = new FileOutputStream(file);
        out.write(buffer);
        out.flush();
        out.close();
    }

    /**
     * Apply the selected font path to the bubble
     */
    @Override
    public void onFontSelected(String fontPath) {
        // The path from the adapter is applied to the current bubble as given, without being
        // resolved.
        applyFontPath(fontPath);
    }


    @Override
    public void onFontDownloaded(int pos, String path) {
        // A downloaded font arrives as a name, which getFontFilePath turns into a full path before
        // the bubble uses it. The method does nothing if no bubble has been set yet.
        applyFontFile(path);
    }
    private void applyFontFile(String path) {
        if (currentBubble != null) {
            // invalidate after each change makes the bubble redraw with the new font.
            currentBubble.setFontPath(TypefaceResourceUtils.getFontFilePath(context.getApplicationContext(),0,path));
            currentBubble.invalidate();
        }
    }
    private void applyFontPath(String path) {
        currentBubble.setFontPath(path);
        currentBubble.invalidate();
    }

    @Override
    public void onColorSelected(int index, String color) {
        applyFontColor(color);
    }
    /**
     * Passes the color string straight to the bubble and redraws it; nothing happens if no bubble
     * is set.
     */
    private void applyFontColor(String color) {
        if (currentBubble != null) {
            currentBubble.setStringFontColor(color);
            currentBubble.invalidate();
        }
    }

    /**
     * Set the opacity of the page
     *
     * @param alpha the window alpha
     */
    public void setWindowAlpha(float alpha) {
        // Requires the context to be an Activity; the attributes are fetched, changed and set back
        // so the window applies the new alpha.
        WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
        layoutParams.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(layoutParams);
    }

    /**
     * Onclick event of all buttons
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Confirm closes the popup only when the text has 60 characters or fewer; longer text
        // shows a toast and returns, which leaves the editor open.
        if (id != R.id.ed_content && id == com.video.editor.coom.R.id.iv_confirm) {
            if (editContent.getText().toString().length() > 60) {
                Toast.makeText(context, "输入字符不能超过40个", Toast.LENGTH_SHORT).show();
                return;
            }
            dismissPopup();
        }
        // The toolbar buttons act only after showEditor has set a bubble; clicks before that do
        // nothing.
        if (currentBubble != null) {
            if (v == boldButton) {
                if (!currentBubble.isBold()) {
                    currentBubble.setBold(true);
                    currentBubble.invalidate();
                } else {
                    currentBubble.setBold(false);
                    currentBubble.invalidate();
                }
                selectToolButton(boldButton);
            } else if (v == italicButton) {
                Log.d(logTag, "onClick: mTextItalic");
                // Italic toggles skewX between -0.2 and zero. In Java -0.0 == 0.0 is true, so a
                // positive-zero skew also counts as not italic.
                if (currentBubble.getSkewX() == -0.0) {
                    currentBubble.setSkewX(-0.2F);
                    currentBubble.invalidate();
                } else {
                    currentBubble.setSkewX(-0.0F);
                    currentBubble.invalidate();
                }
                selectToolButton(italicButton);
            } else if (v == keyboardButton) {
                //the click action of keyboard toolbar button
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is toggled only while the provider reports it hidden, so a second
                // press while it is open does not close it.
                if (!keyboardShown) {
                    imm.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                selectToolButton(keyboardButton);
            }
        }
    }

    private void selectToolButton(ImageView selectButton) {
        //Reset all buttons to the unselected image, then mark the clicked one as selected
        italicButton.setImageResource(com.video.editor.coom.R.drawable.ic_italic);
        boldButton.setImageResource(com.video.editor.coom.R.drawable.ic_bold);
        keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard);
        colorButton.setImageResource(com.video.editor.coom.R.drawable.ic_color);
        fontButton.setImageResource(com.video.editor.coom.R.drawable.ic_font);
        if (selectButton.equals(italicButton)) {
            italicButton.setImageResource(com.video.editor.coom.R.drawable.ic_italic_selected);
        } else if (selectButton.equals(boldButton)) {
            boldButton.setImageResource(com.video.editor.coom.R.drawable.ic_bold_selected);
        } else if (selectButton.equals(keyboardButton)) {
            keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard_selected);
        } else if (selectButton.equals(colorButton)) {
            colorButton.setImageResource(com.video.editor.coom.R.drawable.ic_color_selected);
        } else if (selectButton.equals(fontButton)) {
            fontButton.setImageResource(com.camera.s9.camera.R.drawable.ic_text_selected);
        }
    }


    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Keeps the maximum height seen. For example, reports of 700 and then 0 leave
        // keyboardHeight at 700, so the layout stays at 700 plus 106 dp.
        keyboardHeight = keyboardHeight > height ? keyboardHeight : height;
        if( height > 0  ) {
            keyboardShown = true;
        } else {
            keyboardShown = false;
        }
        // The popup is resized to the stored keyboard height plus a fixed 106 dp, which is
        // converted to pixels for the device density.
        ViewGroup.LayoutParams layoutParams = this.contentView.getLayoutParams();
        //根据键盘高度刷新布局高度
        layoutParams.height = keyboardHeight + DisplayUtil.dipToPx(106);
        this.contentView.setLayoutParams(layoutParams);
        // When the keyboard closes, the keyboard button goes back to its unselected image, while
        // the other buttons keep their state.
        if( height <= 0 ){
            //when keyboard is closed, back to original state
            keyboardButton.setImageResource(com.video.editor.coom.R.drawable.ic_keyboard);
        }
        Rect r = new Rect();
        this.contentView.getLocalVisibleRect(r);
    }

    /**
     * Hide the color and font lists
     */
    private void hideColorAndFontLists() {
        colorListLayout.setVisibility(View.GONE);
        fontListLayout.setVisibility(View.GONE);
    }

    /**
     * 监听PopupWindow消失的监听事件
     */
    class PopupDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Restores full window opacity and hides both panels, so the next showEditor starts
            // with neither list open.
            setWindowAlpha(1.0F);
            hideColorAndFontLists();
        }
    }

    /**
     * 关闭PopupWindow
     */
    public void dismissPopup() {
        // Dismissing fires PopupDismissListener, which resets the alpha and hides the panels.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void resetPanels() {
    }

    /**
     * 展示键盘和输入框
     * @param initText 初始文字
     * @param bubbleText 需要编辑更改的文本框控件
     */
    public void showEditor(String initText,BubbleTextView bubbleText) {
        // The bubble is stored even when the popup is already showing, so color and font picks
        // apply to it at once.
        this.currentBubble = bubbleText;
        // Showing and text setup happen only when the popup is not already visible.
        if (popupWindow != null && !popupWindow.isShowing()) {
            // initText is used unless it equals the literal compared here. In that case the field
            // keeps its previous text until the bubble's text is set below.
            if (!initText.equals("点击输入文字")) {
                lastText = initText;
                editContent.setText(initText);
                // The cursor is moved to the end only for text shorter than 40 characters.
                if (initText.length() < 40) {
                    editContent.setSelection(initText.length());
                }
            }
            View cView = ((Activity) context).getWindow().getDecorView();
            // Anchored to the activity's decor view at the bottom edge, across the full width.
            popupWindow.showAtLocation(cView, Gravity.BOTTOM, 0, 0);
            // This overwrites the text set above with the bubble's own string. Like every setText
            // here, it fires the text watcher and forwards the text to the listener.
            editContent.setText(currentBubble.getmStr());
            editContent.setFocusable(true);
            editContent.setSelectAllOnFocus(true);  //select the content
            editContent.selectAll();    //直接选中所有文字
            editContent.requestFocus();
            editContent.performClick();
            //Delay to get the focus of the input panel
            editContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 150 ms delay lets the popup attach and the EditText take focus before
                    // the keyboard is toggled.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            },150);
        }
    }

    private final class SelectColorBtnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden first so the color grid can show in the space it used;
            // fontMode records which panel is active.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
            pendingFlag = false;
            fontMode = false;
            resetPanels();
            colorListLayout.setVisibility(View.VISIBLE);
            fontListLayout.setVisibility(View.GONE);
            selectToolButton(colorButton);
        }
    }

    private final class SelectFontBtnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the keyboard and swaps the visible panel from colors to fonts, then marks the
            // font button as selected.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
            pendingFlag = false;
            fontMode = true;
            resetPanels();
            fontListLayout.setVisibility(View.VISIBLE);
            colorListLayout.setVisibility(View.GONE);
            selectToolButton(fontButton);
        }
    }

    /**
     * Only afterTextChanged acts: it sends the full current text, not the changed range, to the
     * registered listener.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // No listener is needed: without one, text changes are ignored.
            if (textSendListener == null) {
                return;
            }
            String text = s.toString();
            Log.d(logTag, "onTextChanged: tempstr2 = " + text);
            textSendListener.onTextSend(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    public OnTextSendListener textSendListener;

    /**
     * A single listener is kept; setting a new one replaces the old, and null stops the
     * forwarding.
     */
    public void setOnTextSendListener(OnTextSendListener listener) {
        textSendListener = listener;
    }

    /**
     * 文本监听回调接口
     */
    public interface OnTextSendListener {
        public void onTextSend(String text);
    }

}
