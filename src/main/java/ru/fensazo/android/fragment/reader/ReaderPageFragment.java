/*
 * Builds reader page fragments that show one or two magazine pages, either as zoomable images or
 * as PDF documents, picking the kind from the page URL at creation time. The factory stores the
 * URLs, article id, placeholder, ratio and current-page flag in the argument bundle. onCreateView
 * chooses a single or two-page layout by whether a right page URL exists, and onViewCreated passes
 * both URLs to the subclass's showPages. Tapping a bound page asks the ReaderFragment in the
 * fragments_layout container to toggle its toolbars. The PDF variant waits until the page is
 * visible to render it and loads a right page only after the left one has loaded.
 */
package ru.fensazo.android.fragment.reader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.github.paperrose.pdfviewer.PDFView;

import java.io.File;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.ZoomableImageProgressView;

/**
 * Base for a pager page; each subclass decides how the URLs are displayed and which layout is
 * inflated.
 */
public abstract class ReaderPageFragment extends Fragment {
    public int articleId;

    /**
     * Keeps every input in the arguments so the framework can rebuild the fragment;
     * secondPageImageUrl is null for a single page, and placeholder is stored under prevImage.
     */
    public static ReaderPageFragment obtain(String imageUrl, int articleId, String secondPageImageUrl, boolean currentPage,
                                            String placeholder, float imageRatio) {
        ReaderPageFragment pageFragment;

        // Pages served as PDF files get the PDF renderer, everything else is shown as an image
        String path = Uri.parse(imageUrl).getLastPathSegment();
        // Only the last path segment is checked, so a query string does not affect the match: a
        // path ending in /12.pdf?v=2 yields the segment 12.pdf and selects the PDF fragment.
        if (path.endsWith("pdf")) {
            pageFragment = new PdfReaderPageFragment();
        } else {
            pageFragment = new ImageReaderPageFragment();
        }
        Bundle args = new Bundle();
        args.putString("image", imageUrl);
        args.putString("rightImage", secondPageImageUrl);
        args.putString("prevImage", placeholder);
        args.putInt("articleId", articleId);
        args.putFloat("imageRatio", imageRatio);
        args.putBoolean("current", currentPage);
        pageFragment.setArguments(args);
        // Set directly as well as in the bundle so hasArticle answers correctly before the view
        // exists.
        pageFragment.articleId = articleId;
        return pageFragment;
    }

    /**
     * Each bind method finds a page view by id, attaches the tap handler and returns the view; if
     * the id is absent from the inflated layout the result is null, and callers cast it as it is.
     */
    public View bindLeftPage(View view) {
        try {
            return attachPageTapListener(ButterKnife.findById(view, R.id.left_page));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            return null;
        }
    }

    /**
     * Used only by the single-page PDF path to show the placeholder image.
     */
    public View bindLeftPreviewPage(View view) {
        try {
            return attachPageTapListener(ButterKnife.findById(view, R.id.left_page_preview));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            return null;
        }
    }

    public View bindRightPage(View view) {
        try {
            return attachPageTapListener(ButterKnife.findById(view, R.id.right_page));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing once the fragment has no manager; the found container fragment is cast to
     * ReaderFragment.
     */
    public final void onPageTapped(View view) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;

        ReaderFragment readerFragment = (ReaderFragment) fragmentManager.findFragmentById(R.id.fragments_layout);
        readerFragment.toggleToolbars();
    }

    /**
     * Every view gets the callback as a click listener; a PDF fragment's view whose parent is a
     * PDFViewPager also gets it as an additional single-tap listener on the PDFView. Returns the
     * same view so the bind methods can pass it on.
     */
    public View attachPageTapListener(View view) {
        try {
            View.OnClickListener clickCallback = this::onPageTapped;
            if (this instanceof ReaderPageFragment.PdfReaderPageFragment && view.getParent() instanceof PDFViewPager) {
                ((PDFView) view).addAdditionalSingleTapListener(clickCallback);
            }
            view.setOnClickListener(clickCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
        return view;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String rightImage = getArguments().getString("rightImage");
        // A missing right page URL selects the single-page layout.
        return inflater.inflate(getLayoutResId(rightImage == null), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String image = getArguments().getString("image");
        String rightImage = getArguments().getString("rightImage");
        // Read again from the arguments because a fragment restored by the framework has not gone
        // through obtain.
        articleId = getArguments().getInt("articleId");
        showPages(view, image, rightImage);
    }

    public abstract void showPages(View view, String image, String rightImage);

    public abstract int getLayoutResId(boolean singlePage);

    /**
     * Only a positive id counts; 0, the int default, and negative values mean the page has no
     * article.
     */
    public boolean hasArticle() {
        return articleId > 0;
    }

    /**
     * Shows pages with ZoomableImageProgressView, setting the images at once without waiting for
     * visibility.
     */
    public static class ImageReaderPageFragment extends ReaderPageFragment {
        @Override
        public void showPages(View view, String image, String rightImage) {
            try {
                ((ZoomableImageProgressView) bindLeftPage(view)).setImageURI(image);
                if (rightImage != null) {
                    ((ZoomableImageProgressView) bindRightPage(view)).setImageURI(rightImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
        }

        @Override
        public int getLayoutResId(boolean singlePage) {
            return singlePage
                    ? R.layout.fragment_reader_single_page
                    : R.layout.fragment_reader_two_pages;
        }
    }

    public static class PdfReaderPageFragment extends ReaderPageFragment {

        /**
         * Passed to DownloadManager with each request; replaced by the argument value once the
         * page becomes visible.
         */
        public boolean currentPage = true;

        /**
         * Ensures the pages are bound and loaded only once per view, however often the hint is
         * set visible again.
         */
        public boolean visibleHintHandled;

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cleared so that the view created on return gets its pages loaded again.
            visibleHintHandled = false;
        }
        public boolean pdfLoading;

        @Override
        public void showPages(View view, String image, String rightImage) {
            // When already visible, the load goes through setUserVisibleHint so the once-per-view
            // guard still applies.
            if (getUserVisibleHint()) {
                setUserVisibleHint(true);
            } else {
                // Not visible yet: only queue the downloads
                DownloadManager.enqueuePdfDownload(currentPage, image, null, null);
                if (rightImage != null) {
                    DownloadManager.enqueuePdfDownload(currentPage, rightImage, null, null);
                }
            }
        }

        @Override
        public int getLayoutResId(boolean singlePage) {
            return singlePage
                    ? R.layout.fragment_reader_single_pdf_page
                    : R.layout.fragment_reader_two_pdf_pages;
        }

        /**
         * Runs as the onLoad callback of the left page, binding the right page from the current
         * view.
         */
        public final void loadRightPdf(String secondPageImageUrl) {
            loadPdf((PDFView) bindRightPage(getView()), secondPageImageUrl, null, currentPage);
        }

        /**
         * Queues the download with this fragment and, on success, renders the file into pdfView;
         * onLoad runs after the document has loaded, which is how a right page is chained after
         * the left.
         */
        public final void loadPdf(PDFView pdfView, String url, Runnable onLoad, boolean currentPage) {

            // Start of the duration reported to analytics once rendering has been started.
            final long startTime = SystemClock.uptimeMillis();
            Log.e("start read", url);
            DownloadManager.enqueuePdfDownload(currentPage, url, this, new DownloadManager.Callback<File>() {
                @Override
                public void onSuccess(File file) {
                    try {
                        logFileInfo(file);
                        // Next the document is built: a URL ending in .pdf is read into a byte
                        // array and passed with the URL, any other file is opened directly; parse
                        // errors go to logLoadError, not the catch below.
                        pdfLoading = false;
                        (url.endsWith(".pdf") ? pdfView.fromBytes(AndroidUtils.convertFileToByteArray(file), url) : pdfView.fromFile(file))
                                .enableSwipe(false)
                                .swipeHorizontal(true)
                                .onDrawComplete(i -> {
                                })
                                .onLoad(i -> runOnLoad(onLoad, i))
                                .onError(t -> logLoadError(file, url, t))
                                .load();
                        // Each successful load registers another listener; it repeats
                        // onPageTapped's lookup but catches a failed cast.
                        pdfView.addAdditionalSingleTapListener(this::toggleToolbarsOnTap);
                        // Elapsed milliseconds since the request was queued: queued at 1000 and
                        // reaching here at 1350 reports 350.
                        DownloadManager.getAnalyticsStrategy().readerImageFullLoaded(url, SystemClock.uptimeMillis() - startTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                private void toggleToolbarsOnTap(View view) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager == null) return;
                    try {
                        ((ReaderFragment) fragmentManager.findFragmentById(R.id.fragments_layout)).toggleToolbars();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // Failures are only logged and onLoad never runs, so a right page chained to
                    // this load is not loaded.
                    Log.e("ReaderPage", "error downloading PDF", throwable);
                }

                private void logLoadError(File file, String url, Throwable t) {
                    Log.e("ReaderPage", "exception while reading PDF");
                    Log.e("ReaderPage", "    at " + file);
                    Log.e("ReaderPage", "    at " + url);
                    Log.e("ReaderPage", "Caused by: ", t);
                }

                // onLoad is optional; the int passed by the viewer is ignored.
                private void runOnLoad(Runnable onLoad, int i) {
                    if (onLoad != null) {
                        onLoad.run();
                    }
                }
            });
        }

        /**
         * Shows the placeholder image with the page's ratio as scale; when it arrives the view's Y
         * scale is set to its scaling field. Errors are ignored.
         */
        public final void loadPreviewImage(ImageProgressView imageView, String image, float scale) {
            imageView.setImageURI(image, 0, 0, scale, new DownloadManager.Callback<Drawable>() {
                @Override
                public void onSuccess(Drawable drawable) {
                    try {
                        imageView.setScaleY(imageView.scaling);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        }

        /**
         * The one-time load runs only when the page is visible, not yet handled for this view, and
         * the view exists; otherwise only the hint is recorded, and a call made before
         * onViewCreated is picked up later by showPages.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser && !visibleHintHandled && getView() != null) {
                String placeholderImageUrl = getArguments().getString("prevImage");
                String firstPageImageUrl = getArguments().getString("image");
                String secondPageImageUrl = getArguments().getString("rightImage");
                Float imageRatio = getArguments().getFloat("imageRatio");
                currentPage = getArguments().getBoolean("current");

                // Single page: placeholder preview, then the PDF. Two pages: the right PDF is
                // loaded from the left one's onLoad, so they load in order.
                if (secondPageImageUrl == null) {
                    if (placeholderImageUrl != null) {
                        loadPreviewImage((ImageProgressView) bindLeftPreviewPage(getView()), placeholderImageUrl, imageRatio);
                    }
                    loadPdf((PDFView) bindLeftPage(getView()), firstPageImageUrl, null, currentPage);
                } else {
                    loadPdf((PDFView) bindLeftPage(getView()), firstPageImageUrl, () -> loadRightPdf(secondPageImageUrl), currentPage);
                }

                // Set once the loads are queued, not after they finish, so a failed download is
                // not retried until the view is recreated.
                visibleHintHandled = true;
            }
        }

    }
    /**
     * Logs the path and size in KiB: a 2560-byte file prints 2.5k.
     */
    public static void logFileInfo(File file){
        Log.d("ReaderPageFragment", "File: " + file);
        Log.d("ReaderPageFragment", "    size: " + (file.length() / 1024.0) + "k");
    }
}
