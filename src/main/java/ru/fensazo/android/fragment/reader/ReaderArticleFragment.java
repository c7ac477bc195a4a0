/*
 * Shows one magazine article in a web view and can read it aloud with text-to-speech while
 * highlighting the spoken text in the page. obtain stores either the article HTML or an article id
 * in the arguments. onCreateView sets up the web view and then renders the HTML at once or fetches
 * it through loadArticle. startTextToSpeach resets the speech state and creates the engine; its
 * init callback parses the "content" argument with Jsoup and queues utterances through
 * speakElement and speakSentence. Utterance ids are positions in paragraphs, so when an utterance
 * starts, the listener looks up its text and highlightParagraph marks it in the page with
 * JavaScript.
 */
package ru.fensazo.android.fragment.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.VideoEnabledWebChromeClient;
import ru.fensazo.android.util.VideoEnabledWebView;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment extends Fragment {
    /**
     * Jsoup treats this comma list as a selector group that matches any of these tags. select
     * returns nested matches as well as outer ones, so the same text can be reached more than
     * once; spokenTexts removes the repeats.
     */
    public static final String DOM_TEXT_ELEMENTS = "tt,i,b,big,small,em,strong,dfn,code,samp,kbd,var,cite,abbr,acronym,sub,sup,span,bdo,address,div,a,object,p,h1,h2,h3,h4,h5,h6,pre,q,ins,del,dt,dd,li,label,option,textarea,fieldset,legend,button,caption,td,th,title";
    /**
     * loadingStarted is called just before each loadData, and loadingFinished is called from
     * onPageFinished, so each render is reported as one start and one finish.
     */
    public final LoadHandler loadHandler = new LoadHandler(this, 1, BaseFensazoApp.getAnalyticsStrategy()::readerArticleLoaded);
    @BindView(R.id.webView)
    VideoEnabledWebView wv;
    @BindView(R.id.webScrollView)
    WebScrollView wsv;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    @Nullable
    @BindView(R.id.date_and_number_text_view)
    TextView dateAndNumberTextView;
    @Nullable
    @BindView(R.id.category_name)
    TextView categoryName;
    @Nullable
    @BindView(R.id.magazine_name)
    TextView magazineName;
    /**
     * The first three are views owned by the parent ReaderFragment, and toolbar belongs to the
     * activity. They are handed to the web scroll view and put back at translation 0 in
     * onDestroyView.
     */
    public View articleMode, ttsMode, articleModeBack, toolbar;
    /**
     * Becomes true once the web view reports that a page has finished loading.
     */
    public boolean pageLoaded;
    /**
     * The id given to the next queued utterance. Each entry added to paragraphs is paired with
     * exactly one increment, so id n always names paragraphs.get(n).
     */
    public int utteranceIndex = 0;
    /**
     * Texts already queued in the current session, with a marker value, so identical text is
     * spoken only once. It is null until startTextToSpeach runs.
     */
    public HashMap<String, String> spokenTexts = null;
    /**
     * The spoken chunks in queue order; the utterance listener reads them back by index.
     */
    public ArrayList paragraphs;
    public Unbinder unbinder;
    public TextToSpeech tts;

    /**
     * Adds a top margin of half the action bar height to the body tag, then the no-select style.
     * For example, an action bar of 56 px becomes "margin-top:28px". The margin only applies if
     * the HTML contains the literal text "<body".
     */
    public static String prepareHtml(String in, int screenWidth) {
        return injectUnselectableStyle(in.replace("<body", "<body style=\"margin-top:" + AndroidUtils.getActionBarHeight() / 2 + "px\""), screenWidth);
    }

    /**
     * Inserts a style that disables text selection and the long-press callout on all elements,
     * right after each "<head>" tag. HTML without that exact tag comes back unchanged.
     */
    public static String injectUnselectableStyle(String in, int screenWidth) {
        String aditionalStyle = "<style>*{-webkit-touch-callout: none;-webkit-user-select: none;-khtml-user-select: none;-moz-user-select: none;-ms-user-select: none;user-select: none;} </style>";
        return in.replace("<head>", "<head>" + aditionalStyle);
    }

    /**
     * Stores the full article HTML, so onCreateView renders it immediately and text-to-speech can
     * read it. categoryName is stored only if the magazine has categories and the lookup finds
     * one; otherwise that label is set to null.
     */
    public static ReaderArticleFragment obtain(ArticleObject article, IssueObject issueObject, MagazineObject magazineObject) {
        Bundle bundle = new Bundle();
        bundle.putString("name", magazineObject.name);
        bundle.putString("content", article.content);
        bundle.putString("numberAndDate", issueObject.getShortNumAndDate(magazineObject));
        if (magazineObject.categories.size() > 0) {
            CategoryObject categoryObject = CategoryObject.findById(magazineObject.categoryId());
            if (categoryObject != null) {
                bundle.putString("categoryName", categoryObject.name);
            }
        }
        ReaderArticleFragment fragment = new ReaderArticleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores no content, so onCreateView sees an empty "content" argument and downloads the
     * article by id, passing nb on to the download.
     */
    public static ReaderArticleFragment obtain(boolean nb, int articleId, IssueObject issueObject, MagazineObject magazineObject) {
        Bundle bundle = new Bundle();
        bundle.putString("name", magazineObject.name);
        bundle.putInt("article_id", articleId);
        bundle.putBoolean("nb", nb);
        bundle.putString("numberAndDate", issueObject.getShortNumAndDate(magazineObject));
        if (magazineObject.categories.size() > 0) {
            CategoryObject categoryObject = CategoryObject.findById(magazineObject.categoryId());
            if (categoryObject != null) {
                bundle.putString("categoryName", categoryObject.name);
            }
        }
        ReaderArticleFragment fragment = new ReaderArticleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs when the optional magazine-name label is tapped. It calls forceBackPress twice on the
     * hosting activity, which must be a BaseActivity.
     */
    @OnClick(R.id.magazine_name)
    @Optional
    public void back() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.forceBackPress();
        activity.forceBackPress();
    }

    /**
     * On API 24 and above, this takes the first locale from the fragment's own resources. On older
     * versions it reads the current active activity's locale, and any exception gives null, so
     * callers must handle a null result.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public Locale getCurrentLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            try {
                locale = BaseActivity.getCurrentActiveActivity().getResources().getConfiguration().locale;
            } catch (Exception ex) {
                locale = null;
            }
        }
        return locale;
    }

    /**
     * Returns the display width in density-independent pixels. For example, 1080 px at density
     * 2.625 gives 411.
     */
    public int getScreenWidth() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return (int) (size.x / getResources().getDisplayMetrics().density);
    }

    /**
     * Returns null while the fragment has no manager. The cast assumes that whatever sits in
     * fragments_layout is a ReaderFragment.
     */
    public final ReaderFragment findReaderFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return null;
        return (ReaderFragment) fm.findFragmentById(R.id.fragments_layout);
    }

    /**
     * First clears the style of the p elements at indexes 0 to paragraphs.size()-1, then paints
     * the one at currentParaIndex yellow; passing -1 only clears. Each script is posted on its own
     * to the UI thread, where WebView calls must run, and the posts run in the order they were
     * made.
     */
    public void highlightParagraph(final int currentParaIndex) {
        if (paragraphs != null) {
            for (int i = 0; i < paragraphs.size(); i++) {
                String script = "var p = document.getElementsByTagName(\"p\")[" + i + "];" + "p.setAttribute(\"style\", \"\");";
                BaseActivity.getCurrentActiveActivity().runOnUiThread(()
                        -> resetParagraphStyle(script)
                );
            }
        }
        if (currentParaIndex != -1) {
            String script = "var p = document.getElementsByTagName(\"p\")[" + currentParaIndex + "];" + "p.setAttribute(\"style\", \"background-color:yellow;\");";
            BaseActivity.getCurrentActiveActivity().runOnUiThread(()
                    -> setParagraphHighlight(script)
            );
        }
    }

    /**
     * Returns false when no engine exists, for example before startTextToSpeach or after
     * stopTextToSpeach.
     */
    public boolean isTTSSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            return tts.isSpeaking();
        } else {
            return false;
        }
    }

    public final void resetParagraphStyle(String script) {
        wv.evaluateJavascript(script, null);
    }

    public final void setParagraphHighlight(String script) {
        wv.evaluateJavascript(script, null);
    }

    public final void runHighlightScript(String script) {
        wv.evaluateJavascript(script, null);
    }

    /**
     * Unwraps every highlighted span by putting its first child, the original text node, back in
     * its place. The call can come before the function text because JavaScript hoists function
     * declarations.
     */
    public final void removeWordHighlights() {
        String removeHighlighs = "" +
                "removeHighlights(document.body);" +
                "function removeHighlights(root){" +
                "   [].forEach.call(root.querySelectorAll('span.highlighted'),function(el){" +
                "       el.parentNode.replaceChild(el.firstChild,el);" +
                "   });" +
                "}";
        wv.evaluateJavascript(removeHighlighs, null);
    }

    /**
     * Runs when the engine finishes starting up; any status other than ERROR continues. It sets
     * the language only when the locale is known and supported, then queues the whole "content"
     * argument. Any exception during queuing is logged, and utterances queued before it stay
     * queued.
     */
    public final void onTtsInit(int i) {
        if (i != TextToSpeech.ERROR) {
            try {
                HashMap<String, String> ttsParams = new HashMap<>();
                ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(1));
                if (getCurrentLocale() != null && tts.isLanguageAvailable(getCurrentLocale()) != TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(getCurrentLocale());
                } else {
                    Toast.makeText(getActivity(), "Language not available: " + getCurrentLocale().getDisplayName() + " (" + tts.isLanguageAvailable(getCurrentLocale())+ ")", Toast.LENGTH_SHORT).show();
                }
                String content = getArguments().getString("content");
                Document document = Jsoup.parse(content);
                Elements elements;
                // Matches come back in document order, which sets the order in which text is
                // spoken.
                elements = document.select(DOM_TEXT_ELEMENTS);
                for (org.jsoup.nodes.Element element : elements) {
                    speakElement(element);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("Error", ex.getMessage() != null ? ex.getMessage() : "no message");
            }
        } else {
            // On failure, the numeric init status is shown in a dialog.
            AndroidUtils.showAlertDialog(
                    getContext(),
                    "Error", "Status: " + String.valueOf(i)
            );
        }
    }

    /**
     * Shows the parent's progress bar first. If hasArticle is true for the id, it returns without
     * starting a download. Otherwise it marks the id with loadArticle before enqueueing, and both
     * callbacks call loadArticleComplete to match.
     */
    public void loadArticle(final int articleId, final boolean nb) {
        if (findReaderFragment() != null) {
            findReaderFragment().showProgress();
        }
        if (DownloadManager.hasArticle(articleId)) return;
        DownloadManager.loadArticle(articleId);
        DownloadManager.enqueueArticleDownload(nb, articleId, this, new DownloadManager.Callback<ArticleObject>() {
            @Override
            public void onSuccess(ArticleObject article) {
                DownloadManager.loadArticleComplete(articleId);
                Log.d("ApiRequest", "end openArticleById " + articleId);
                // Kept for text-to-speech, which reads the "content" argument.
                getArguments().putString("content", article.content);
                // The progress bar is hidden only once no other article download is pending. The
                // page is rendered and the read event is sent either way.
                if (DownloadManager.isArticlesLoaderEmpty()) {
                    if (findReaderFragment() != null) {
                        findReaderFragment().hideProgress();
                    }
                }
                // wv becomes null once unbind runs in onDestroyView, so a download that finishes
                // after the view is gone skips rendering but still sends the read event.
                if (wv != null) {
                    loadHandler.loadingStarted();
                    // The HTML is Base64-encoded so that characters such as '#' and '%' reach the
                    // page unchanged, and the charset is given as UTF-8.
                    wv.loadData(Base64.encodeToString(prepareHtml(article.content, getScreenWidth()).getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                }
                // The read event is sent in the background, and its result is ignored.
                FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
            }

            @Override
            public void onError(Throwable t) {
                DownloadManager.loadArticleComplete(articleId);
                if (DownloadManager.isArticlesLoaderEmpty()) {
                    if (findReaderFragment() != null) {
                        findReaderFragment().hideProgress();
                    }
                }
                Log.d("ApiRequest", "error openArticleById " + articleId);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reader_article, container, false);
        unbinder = ButterKnife.bind(this, view);

        final Bundle arguments = getArguments();
        wv.getSettings().setDefaultTextEncodingName("UTF-8");

        // Each parent view is taken only when a ReaderFragment is present; otherwise articleMode,
        // articleModeBack and ttsMode stay null.
        if ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout) != null) {
            articleMode = ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout)).articleMode;
        }
        if ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout) != null) {
            articleModeBack = ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout)).articleModeBack;
        }
        toolbar = getActivity().findViewById(R.id.toolbar);
        if ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout) != null) {
            ttsMode = ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout)).ttsMode;
        }
        // These labels are optional bindings and may be missing from the inflated layout.
        if (magazineName != null) {
            magazineName.setText(arguments.getString("name"));
        }
        if (dateAndNumberTextView != null) {
            dateAndNumberTextView.setText(arguments.getString("numberAndDate"));
        }
        if (categoryName != null) {
            categoryName.setText(arguments.getString("categoryName"));
        }
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient();
        // Entering fullscreen video sets the fullscreen and keep-screen-on window flags and dims
        // the system UI. Leaving clears both flags and makes the system UI visible again.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    //noinspection InlinedApi
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    //noinspection InlinedApi
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    //noinspection InlinedApi
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    //noinspection InlinedApi
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    //noinspection InlinedApi
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    //noinspection InlinedApi
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        wv.setWebChromeClient(webChromeClient);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Newer WebView versions call this overload; it forwards to the URL overload so
                // both paths use the same cache lookup.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Context context = BaseFensazoApp.getAppContext();
                try {
                    if (FsCache.INSTANCE.inCache(context, url)) {
                        return new WebResourceResponse("image/*", "BINARY", new FileInputStream(FsCache.INSTANCE.getFile(context, url)));
                    }
                } catch (FileNotFoundException e) {
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This is the matching call for loadingStarted.
                loadHandler.loadingFinished();
                pageLoaded = true;
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setAllowFileAccess(true);

        // If setting up the scroll view throws, the error is only logged and the rest of the view
        // setup continues.
        try {
            wsv.setToolbar(toolbar);
            wsv.setArticleMode(articleMode);
            wsv.setArticleModeBack(articleModeBack);
            wsv.setToolbarHeight(AndroidUtils.getActionBarHeight());
            wsv.setTTSMode(ttsMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The default of "" treats a missing content key the same as empty content, which is the
        // case for fragments built from an article id.
        if (arguments.getString("content", "").isEmpty()) {
            loadArticle(arguments.getInt("article_id"), arguments.getBoolean("nb"));
        } else {
            loadHandler.loadingStarted();
            wv.loadData(Base64.encodeToString(prepareHtml(arguments.getString("content"), getScreenWidth()).getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the bound view fields first, so later callbacks see wv as null.
        unbinder.unbind();
        // Only articleMode is checked, so articleModeBack and toolbar must also be non-null
        // whenever articleMode was found.
        if (articleMode != null) {
            articleMode.setTranslationY(0);
            articleModeBack.setTranslationY(0);
            toolbar.setTranslationY(0);
        }
        // Shutting down the engine here means it does not keep speaking after the view is
        // destroyed.
        stopTextToSpeach();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Needs spokenTexts, paragraphs and tts set up by startTextToSpeach. Duplicates are matched on
     * the raw text before markup is stripped. Html.fromHtml removes tags and decodes entities, and
     * texts that come out empty or as a lone space, no-break space or line break are skipped.
     */
    public final void speakSentence(String sentence) {
        if (spokenTexts.get(sentence) == null) {
            spokenTexts.put(sentence, "EXIST");
            String sentenceText = Html.fromHtml(sentence.trim()).toString();
            if (sentenceText.length() > 0 && !sentenceText.equals(" ") && !sentenceText.equals("\u00a0") && !sentenceText.equals("\n") && !sentenceText.equals("\r\n")
            ) {
                // Text under 150 characters becomes one utterance, for example "Hello" becomes id
                // 0 with paragraphs[0] = "Hello". The engine gets a lower-cased copy, while
                // paragraphs keeps the original case for highlighting.
                if (sentenceText.length() < 150) {
                    paragraphs.add(sentence);
                    HashMap<String, String> ttsParams = new HashMap<>();
                    ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
                    tts.speak(sentenceText.toLowerCase(), TextToSpeech.QUEUE_ADD, ttsParams);
                    utteranceIndex++;
                } else {
                    // Long texts are queued sentence by sentence, in chunks of at most 500 characters
                    for (String part : sentenceText.split("\\.")) {
                        final Matcher matcher = Pattern.compile(".{1,500}").matcher(part);
                        while (matcher.find()) {
                            String str = part.substring(matcher.start(), matcher.end());
                            paragraphs.add(str);
                            HashMap<String, String> tParams = new HashMap<>();
                            // The post-increment gives this chunk the id equal to its position in
                            // paragraphs, just like the short branch does.
                            tParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex++));
                            tts.speak(str.toLowerCase(), TextToSpeech.QUEUE_ADD, tParams);
                        }
                    }
                }
            }
        }
    }

    /**
     * An element whose only child is a text node is spoken as one sentence. One with several
     * children recurses into child elements and speaks every other node by its outer HTML. An
     * element with a single non-text child or no children is skipped here.
     */
    public final void speakElement(org.jsoup.nodes.Element element) {
        if (element.childNodes().size() == 1 && element.childNode(0).nodeName().equals("#text")) {
            speakSentence(element.text());
        } else if (element.childNodes().size() > 1) {
            for (org.jsoup.nodes.Node node : element.childNodes()) {
                if (node instanceof org.jsoup.nodes.Element) {
                    speakElement((org.jsoup.nodes.Element) node);
                } else {
                    speakSentence(node.outerHtml());
                }
            }
        }
    }

    /**
     * WebView script calls must run on the UI thread, so the removal is posted there.
     */
    public void removeHighlightParagraph() {
        BaseActivity.getCurrentActiveActivity().runOnUiThread(()
                -> removeWordHighlights()
        );
    }

    /**
     * The state is reset before the engine is created because the init callback, onTtsInit, reads
     * paragraphs, spokenTexts and utteranceIndex. Speech is slowed to 0.8 times the normal rate.
     */
    public void startTextToSpeach() {
        utteranceIndex = 0;
        paragraphs = new ArrayList();
        spokenTexts = new HashMap<>();
        tts = new TextToSpeech(BaseActivity.getCurrentActiveActivity(), i
                -> onTtsInit(i));
        tts.setSpeechRate(0.8f);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                Log.e("setTextToSpeachon:Done", utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                Log.e("setTextToSpeach:OnError", utteranceId);
            }

            @Override
            public void onStart(String utteranceId) {
                try {
                    // The utterance id is turned back into an index into paragraphs. An id that is
                    // not a number, or is out of range, throws; the error is logged and nothing is
                    // highlighted.
                    int paraIndex = Integer.parseInt(utteranceId);
                    if (paragraphs != null && paragraphs.size() > 0) {
                        String value = (String) paragraphs.get(paraIndex);
                        if (value != null && value.length() > 0) {
                            highlightParagraph(value);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("setTextToSpeach:onStart", ex.toString());
                }
            }
        });
    }

    /**
     * Shuts the engine down whether or not it is speaking. After shutdown, startTextToSpeach must
     * build a new one.
     */
    public void stopTextToSpeach() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Escapes the text and builds a script that first removes old highlight spans, then wraps each
     * match in a yellow span. For "a cat sat" and "cat": indexOf gives 2, and splitText(5) splits
     * off " sat". splitText(2) splits off "cat", which goes into a span inserted before " sat",
     * and the search continues in " sat". Matches are case-sensitive and stay within one text
     * node, so text that crosses tag boundaries is not marked.
     */
    public void highlightParagraph(String strPara) {
        // Escape the text so quotes or line breaks in it cannot break out of the JS string literal
        String word = strPara == null ? null : strPara.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String script = "removeHighlights(document.body); highlightWord(document.body,'" + word + "');" +
                "function highlightWord(root,word){" +
                "   textNodesUnder(root).forEach(highlightWords);" +
                "   function textNodesUnder(root){" +
                "       var n,a=[],w=document.createTreeWalker(root,NodeFilter.SHOW_TEXT,null,false);" +
                "       while(n=w.nextNode()) a.push(n);" +
                "       return a;" +
                "   }" +
                "   function highlightWords(n){" +
                "       for (var i; (i=n.nodeValue.indexOf(word,i)) > -1; n=after){" +
                "           var after = n.splitText(i+word.length);" +
                "           var highlighted = n.splitText(i);" +
                "           var span = document.createElement('span');" +
                "           span.className = 'highlighted';" +
                "           span.setAttribute('style', 'background-color:yellow;');" +
                "           span.appendChild(highlighted);" +
                "           after.parentNode.insertBefore(span,after);" +
                "       }" +
                "   }" +
                "}" +
                "" +
                "function removeHighlights(root){" +
                "   [].forEach.call(root.querySelectorAll('span.highlighted'),function(el){" +
                "       el.parentNode.replaceChild(el.firstChild,el);" +
                "   });" +
                "}";
        // highlightParagraph is called from the utterance listener, so the script is posted to the
        // UI thread, where WebView calls must run.
        BaseActivity.getCurrentActiveActivity().runOnUiThread(() -> {
                    runHighlightScript(script);
                }
        );
    }
}
