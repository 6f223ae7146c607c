/*
 * Shows the detail screen for one audio book: it fills the layout from an AudioBookDetailResponse,
 * plays a streamed sample through a shared MediaPlayer, toggles the book in the user's list,
 * shares a link, opens linked books and widgets, and starts the purchase or free-add flow.
 * setBookData must run before the view is created, because initViews binds bookData, and onStart,
 * loadCatalog and fetchShareData read it or the bookDetail that bindData takes from it. Requests
 * made here run through the fragment's spiceManager, which onStart starts and onStop stops. Their
 * listeners update the views and flags such as priceLoaded, isPurchased and isPreviewing. Sample
 * playback pauses the app's MusicService once the sample is ready and resumes it afterwards only
 * if music was playing at that moment.
 */
package melnevex.libv3.ui.audiodetail;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import com.shop.CartManager;
import melnevex.lib.base.BaseFragment;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.AppSpiceManager;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogItemResponse;
import melnevex.lib.ookbeeme.service.model.AudioBookDetail;
import melnevex.lib.ookbeeme.service.model.AudioBookDetailResponse;
import melnevex.lib.ookbeeme.service.model.AudioItem;
import melnevex.lib.ookbeeme.service.model.ResultResponse;
import melnevex.lib.ookbeeme.service.model.ShareDetailResponse;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.v3.audio.AudioLauncher;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.TimeFormatter;
import melnevex.lib.v3.data.adapter.pricedialog.CatalogAudioPriceDialogInfo;
import melnevex.libv3.ImageOptions;
import melnevex.libv3.PurchaseListener;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.price.PriceRequester;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.shelf.LibraryShelfFragment;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.pricedialog.AudioDownloadDialog;
import melnevex.libv3.ui.base.pricedialog.BookPurchaseDialog;
import melnevex.libv3.ui.base.pricedialog.PriceListDialog;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.custom.ExpandableTextView;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.shop.widget.AudioWidgetDialog;
import melnevex.libv3.utilities.ItemActionHelper;
import melnevex.libv3.utilities.ItemNavigator;
import melnevex.libv3.utilities.SamplePlayer;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.UsageStorageManager;

public class AudioBookDetailFragment extends BaseFragment {
    /**
     * Every request built in this fragment, and the helpers that take it, use this manager. It is
     * started in onStart and told to stop in onStop, so its work belongs to the fragment's visible
     * period.
     */
    private AppSpiceManager spiceManager = new AppSpiceManager(JacksonSpringAndroidSpiceService.class);
    private String logTag = "AudioBookDetailFragment";
    private View rootView;
    /**
     * Set true once a price is known, or at once for a free book. checkAndBuy opens the purchase
     * UI only when this is true; otherwise it loads the price with autoBuy set.
     */
    private boolean priceLoaded = false;
    private LinearLayout infoPanel;
    /**
     * Written by checkPurchased and onPurchaseCompleted. It is also passed to updateButtons as
     * skipAnimation, so for a purchased book, list results only enable the layouts and leave their
     * visibility alone.
     */
    private boolean isPurchased;
    private String catalogType;
    /**
     * Created lazily by ensureDialog and driven by showProgress and hideProgress for share and
     * widget loading. It is separate from loadingDialog, which covers price loading and the
     * purchasable check.
     */
    private ProgressDialog2 dialog;
    private ExpandableTextView descriptionText;
    /**
     * Cached share details. The share methods use it directly when it is set; otherwise they fetch
     * it first with a progress dialog.
     */
    private ShareDetailResponse shareData;
    private RelativeLayout addLayout, removeLayout;
    private TextView infoTab, descriptionTab;
    private ImageView shareIcon,
            ratingIcon,
            buyIcon,
            playButton,
            lineButton,
            emailButton,
            facebookButton,
            twitterButton,
            pauseButton,
            issueButton,
            previewButton,
            buyButton;
    private TextView titleText,
            subtitleText,
            priceText,
            sizeText,
            narratorText,
            authorNameText,
            publisherNameText,
            typeText,
            authorText,
            ratingText,
            durationText,
            fileSizeText,
            publisherText,
            copyrightText,
            publisherLabel,
            distributorText,
            categoryText,
            distributorLabel,
            narratorLabel,
            categoryLabel;

    private ProgressBar progressBar;
    /**
     * Cleared and refilled with the single bound response each time bindData runs with a positive
     * file size.
     */
    private List<AudioBookDetailResponse> bookList = new ArrayList<AudioBookDetailResponse>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = ImageOptions.getDefaultOptions();
    private V3BookImageViewCustom coverImage;
    private String authorName;
    /**
     * Set by setBookData. Most reads in this fragment go through getData() on it, so it must be
     * set before onCreateView and onStart.
     */
    private AudioBookDetailResponse bookData;
    private ProgressDialog2 loadingDialog;
    /**
     * Built from bookData in setBookData. It is the item that gets launched, priced in
     * PriceListDialog and added for free.
     */
    private AudioItem purchaseInfo;
    /**
     * Records whether MusicService was playing when a sample became ready. Stopping through the
     * pause button, completion or onPause resumes music only when this is true.
     */
    private boolean musicPlaying = false;
    /**
     * True from the moment a sample is requested until it is stopped. togglePreview reads it to
     * decide whether a tap starts or stops the sample.
     */
    private boolean isPreviewing;
    /**
     * The data part of the bound response, set in bindData. Its id, product id and sample URL feed
     * the catalog, share, price and player calls.
     */
    private AudioBookDetail bookDetail;
    private TimeFormatter timeFormatter;
    /**
     * Set once in initViews from the current user. checkAndBuy reads membership again into its own
     * local instead of using this field.
     */
    private boolean isMember;
    /**
     * Code of the linked book found by loadCatalog. The issue button builds its URL from it at tap
     * time.
     */
    private String bookCode;

    @Override
    public void onStart() {
        super.onStart();
        // The manager is started before the two requests below are queued on it.
        spiceManager.start(getActivity());
        // The list status is only requested for a logged-in user. The catalog link is loaded
        // either way.
        if (ServiceManager.getInstance().getSessionManager().isLoggedIn()) {
            // bookData must already be set, since the book id comes from it.
            loadListStatus(bookData.getData().getId());
        }
        loadCatalog();
        Log.d("audiodetail", "1");
    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
        // The sample is torn down the same way stopPlayback does it. The UI returns to the play
        // state, isPreviewing is cleared, and the shared player is stopped and reset so a later
        // preview can set a new data source.
        progressBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        previewButton.setVisibility(View.VISIBLE);
        isPreviewing = false;
        playButton.setImageResource(ResourceIds.DrawableIds.ic_sample_play);
        stopAndReset();
    }

    private MediaPlayer getPlayer() {
        // The MediaPlayer belongs to the SamplePlayer singleton, so every call here works on that
        // one shared instance, not on one per fragment.
        return SamplePlayer.getInstance().getMediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept in rootView and returned when the view is recreated. As a
        // result, initViews, with its listeners and the share prefetch, runs only once per
        // fragment instance.
        if (rootView != null) {
            return rootView;
        }
        // Inflate the layout for this fragment
        rootView = inflater.inflate(ResourceIds.LayoutIds.fragment_audio_book_detail, container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void refresh() {
    }

    private void initViews() {
        // Membership is read from the current user, so a session with a current user is expected
        // here.
        if (ServiceManager.getInstance().getSessionManager().getCurrentUser().isMember()) {
            isMember = true;
        } else {
            isMember = false;
        }
        loadingDialog = new ProgressDialog2(getActivity());

        // MediaPlayer takes the stream type only before it is prepared, so it is set here, ahead
        // of any preview.
        getPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Each field is paired with the id on its line. bindData writes through the fields, so
        // these pairings decide which view shows which value.
        shareIcon = (ImageView) rootView.findViewById(ResourceIds.ViewIds.share_icon);
        ratingIcon = (ImageView) rootView.findViewById(ResourceIds.ViewIds.rating_icon);
        buyIcon = (ImageView) rootView.findViewById(ResourceIds.ViewIds.buy_icon);
        buyButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.buy_button);
        titleText = (TextView) rootView.findViewById(ResourceIds.ViewIds.title_text);
        narratorText = (TextView) rootView.findViewById(ResourceIds.ViewIds.tag_text);
        narratorLabel = (TextView) rootView.findViewById(ResourceIds.ViewIds.author_label);
        authorNameText = (TextView) rootView.findViewById(ResourceIds.ViewIds.category_text);
        // This field and descriptionText below look up the same id, so both refer to the same
        // view.
        subtitleText = (TextView) rootView.findViewById(ResourceIds.ViewIds.description_text);
        publisherNameText = (TextView) rootView.findViewById(ResourceIds.ViewIds.genre_text);
        distributorLabel = (TextView) rootView.findViewById(ResourceIds.ViewIds.size_label);
        distributorText = (TextView) rootView.findViewById(ResourceIds.ViewIds.size_value);
        publisherLabel = (TextView) rootView.findViewById(ResourceIds.ViewIds.category_label);
        typeText = (TextView) rootView.findViewById(ResourceIds.ViewIds.type_text);
        priceText = (TextView) rootView.findViewById(ResourceIds.ViewIds.price_text);
        sizeText = (TextView) rootView.findViewById(ResourceIds.ViewIds.size_text);
        coverImage = (V3BookImageViewCustom) rootView.findViewById(ResourceIds.ViewIds.cover_image);
        playButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.play_button);
        authorText = (TextView) rootView.findViewById(ResourceIds.ViewIds.author_text);
        ratingText = (TextView) rootView.findViewById(ResourceIds.ViewIds.rating_text);
        categoryText = (TextView) rootView.findViewById(ResourceIds.ViewIds.duration_label);
        categoryLabel = (TextView) rootView.findViewById(ResourceIds.ViewIds.publisher_label);
        durationText = (TextView) rootView.findViewById(ResourceIds.ViewIds.duration_text);
        fileSizeText = (TextView) rootView.findViewById(ResourceIds.ViewIds.file_size_text);
        facebookButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.facebook_button);
        twitterButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.twitter_button);
        emailButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.email_button);
        lineButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.line_button);
        issueButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.issue_button);
        progressBar = (ProgressBar) rootView.findViewById(ResourceIds.ViewIds.progress_bar);
        pauseButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.pause_button);
        previewButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.preview_button);
        descriptionTab = (TextView) rootView.findViewById(ResourceIds.ViewIds.description_tab);
        infoPanel = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.info_panel);
        infoTab = (TextView) rootView.findViewById(ResourceIds.ViewIds.info_tab);
        descriptionText = (ExpandableTextView) rootView.findViewById(ResourceIds.ViewIds.description_text);
        publisherText = (TextView) rootView.findViewById(ResourceIds.ViewIds.publisher_text);
        copyrightText = (TextView) rootView.findViewById(ResourceIds.ViewIds.copyright_text);

        // The info tab starts at full alpha and the description tab at half. The tab listeners
        // below swap these values.
        infoTab.setAlpha(1);
        descriptionTab.setAlpha(0.5f);

        addLayout = (RelativeLayout) rootView.findViewById(ResourceIds.ViewIds.buy_layout);
        removeLayout = (RelativeLayout) rootView.findViewById(ResourceIds.ViewIds.free_layout);

        // Both layouts share buttonClickListener, which tells them apart by view id.
        addLayout.setOnClickListener(buttonClickListener);
        removeLayout.setOnClickListener(buttonClickListener);

        // Both stay disabled until a list-status result or an add/remove result calls
        // updateButtons, which enables them. This blocks taps before the list state is known.
        addLayout.setEnabled(false);
        removeLayout.setEnabled(false);

        // The buy controls start hidden and the preview control shows its idle state. bindData
        // then picks the purchased or the unpurchased set.
        buyIcon.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        previewButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);


        buyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseFlow();
            }
        });


        // Binds the response given to setBookData. This also sets bookDetail, which fetchShareData
        // below and loadCatalog in onStart read, so it has to come first.
        bindData(bookData);

        // set info tab
        descriptionTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                infoTab.setAlpha(0.5f);
                descriptionTab.setAlpha(1);
                descriptionText.setVisibility(View.GONE);
                infoPanel.setVisibility(View.VISIBLE);
            }
        });
        infoTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                infoTab.setAlpha(1);
                descriptionTab.setAlpha(0.5f);
                descriptionText.setVisibility(View.VISIBLE);
                infoPanel.setVisibility(View.GONE);
            }
        });

        // Each share button goes through its share method, which reuses shareData or fetches it
        // first.
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFacebook();
            }
        });
        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTwitter();
            }
        });
        emailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareEmail();
            }
        });
        lineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLine();
            }
        });

        issueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // openIssue hands the URL on to ItemNavigator.open.
                String url = "melnevex.melnevex://shop/book/issue?id=" + bookCode;
                // Type 1 and an empty name are passed. openIssue does not forward the name.
                openIssue(1, url, "");

            }
        });

        // Prefetches share details with no progress dialog and an empty callback, so a later share
        // tap can use shareData at once.
        fetchShareData(false, new ShareDataCallback() {
            @Override
            public void onDataLoaded(ShareDetailResponse data) {
            }
        });
    }

    private void openIssue(int type, String url, String bookName) {
        // Only the URL, the activity, spiceManager and the type come from this fragment. The
        // remaining arguments are fixed as null, 0 and false.
        ItemNavigator.open(url, null, 0, getActivity(), spiceManager, type, false);

    }

    private OnClickListener buttonClickListener = new OnClickListener() {
        // Dispatches by view id: buy_layout adds to the list, free_layout removes from it and
        // play_button toggles the sample. Other ids do nothing.
        @Override
        public void onClick(View v) {
            if (v.getId() == ResourceIds.ViewIds.buy_layout) {
                addToList();
            } else if (v.getId() == ResourceIds.ViewIds.free_layout) {
                removeFromList();
            } else if (v.getId() == ResourceIds.ViewIds.play_button) {
                togglePreview();
            }
        }
    };

    private boolean checkPurchased() {
        // Asks UsageStorageManager whether the book is in the current user's library, passing 4,
        // the book id as a string and the user id. The answer is stored in isPurchased and also
        // returned.
        if (UsageStorageManager.getInstance2().isAvailableOnLibrary2(getActivity(), 4, bookData.getData().getId() + "", ServiceManager.getInstance().getSessionManager().getCurrentUser().getAccount().getUserId())) {
            isPurchased = true;
        } else {
            isPurchased = false;
        }
        return isPurchased;
    }

    @Override
    public void onPause() {
        // If music was playing when the sample became ready, it is resumed as the fragment pauses.
        // The sample player itself is stopped and reset later, in onStop.
        if (musicPlaying)
            MusicService.resumeAfterSample();
        super.onPause();
    }

    private void preparePlayer() {
        try {
            // The shared player has to be idle here; stopAndReset is what returns it to idle after
            // each preview. If setDataSource throws, the catch below only prints the stack trace.
            getPlayer().setDataSource(bookDetail.getSampleUrl());
            // Preparation is asynchronous. The sample starts only from onPrepared, through
            // onPlayerPrepared.
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Registers the sample player and sampleListener with MusicService so the
                    // service can ask this fragment to stop. It also records whether music was
                    // playing before pausing it for the sample.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().setSamplePlayer(mp, sampleListener);
                        if (MusicService.getInstance().isPlaying())
                            musicPlaying = true;
                        else
                            musicPlaying = false;
                    }
                    MusicService.pauseForSample();
                    onPlayerPrepared(mp);
                }
            });
            getPlayer().setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the sample is unregistered from MusicService, and music
                    // resumes if it had been playing. The buttons are not changed here.
                    if (MusicService.getInstance() != null)
                        MusicService.getInstance().setSamplePlayer(null, sampleListener);
                    if (musicPlaying)
                        MusicService.resumeAfterSample();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MusicService calls onStopRequested when it needs the sample stopped. The fragment then
     * resets its buttons and the player through stopPlayback.
     */
    private MusicService.SampleListener sampleListener = new MusicService.SampleListener() {
        @Override
        public void onStopRequested() {
            stopPlayback();
        }
    };

    private void togglePreview() {
        // Example: a first tap with isPreviewing false shows the progress bar and the loading icon
        // and prepares the player. A tap while it is true stops playback and restores the preview
        // button.
        if (isPreviewing) {
            isPreviewing = false;
            stopPlayback();
            previewButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        } else {
            isPreviewing = true;
            progressBar.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            playButton.setImageResource(ResourceIds.DrawableIds.ic_sample_loading);
            preparePlayer();
        }
    }

    private void loadListStatus(int bookId) {
        // The token and user id come from the logged-in account, which is why onStart calls this
        // only when a user is logged in.
        String token = ServiceManager.getInstance().getSessionManager().getCurrentUser().getAccount().getToken().getAccessToken();
        int userId = ServiceManager.getInstance().getSessionManager().getCurrentUser().getAccount().getUserId();
        SpiceRequest request = ServiceManager.getInstance().getApiFactory().getShopApi().checkItemStatus(token, 2, userId, PaymentMethods.STORE_CODE, bookId);
        spiceManager.execute(request, new RequestListener<ResultResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(ResultResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ResultResponse data) {
                // isSuccess from the item status check is used as the inList flag. A failed
                // request is ignored, which leaves both layouts disabled as initViews set them.
                boolean inList = data.getData().isSuccess();
                updateButtons(inList, isPurchased);

            }
        });
    }


    public void updateButtons(boolean inList, boolean skipAnimation) {
        // Both layouts are enabled on every call. If skipAnimation is false, inList true fades the
        // add layout out and the remove layout in, and false does the opposite. If skipAnimation
        // is true, visibility is left unchanged.
        addLayout.setEnabled(true);
        removeLayout.setEnabled(true);
        if (!skipAnimation) {
            if (inList) {
                addLayout.setVisibility(View.GONE);
                addLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                removeLayout.setVisibility(View.VISIBLE);
                removeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

            } else {
                addLayout.setVisibility(View.VISIBLE);
                addLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                removeLayout.setVisibility(View.GONE);
                removeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
        }
    }


    private void loadCatalog() {
        catalogType = "audio";
        // Looks up the book linked to this audio id under catalog type audio. A failed request is
        // ignored, which leaves the issue controls as the layout set them.
        String id = Integer.toString(bookDetail.getId());
        SpiceRequest request = ServiceManager.getInstance().getApiFactory().getCatalogApi().getLinkedBook(PaymentMethods.STORE_CODE, catalogType, id);
        spiceManager.execute(request, new RequestListener<CatalogItemResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(CatalogItemResponse catalog) {
                handleResponse(catalog);
            }

            public void handleResponse(CatalogItemResponse data) {
                // With a linked book, its code is stored for the issue URL and the issue layout
                // and button are shown. Without one they are left as they are.
                if (data.getData().getBook() != null) {
                    bookCode = data.getData().getBook().getBookCode();

                    LinearLayout issueLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.issue_layout);
                    issueLayout.setVisibility(View.VISIBLE);
                    ImageView issueButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.issue_button);
                    issueButton.setVisibility(View.VISIBLE);
                    // The icon is found by name: a string resource holds the drawable name, and
                    // getIdentifier resolves it within the app package. getIdentifier returns 0
                    // when no such drawable exists.
                    issueButton.setImageResource(getResources().getIdentifier(getResources().getString(ResourceIds.StringIds.issue_icon_name), "drawable", getActivity().getApplicationContext().getPackageName()));

                }
            }
        });
    }


    public void addToList() {
        // A new helper is built on each tap. Only its onAdded callback acts here; removeFromList
        // uses onRemoved the same way, passing false for inList.
        ItemActionHelper helper = new ItemActionHelper(getActivity(), 4, 3, spiceManager);
        helper.addItem(bookData.getData().getId());
        helper.setListener(new ItemActionHelper.Listener() {
            @Override
            public void onRemoved() {
            }

            @Override
            public void onAdded() {
                // A successful add shows the remove layout and hides the add layout, unless the item
                // is already purchased.
                updateButtons(true, isPurchased);
            }
        });
    }

    public void removeFromList() {
        ItemActionHelper helper = new ItemActionHelper(getActivity(), 4, 4, spiceManager);
        helper.removeItem(bookData.getData().getId());
        helper.setListener(new ItemActionHelper.Listener() {
            @Override
            public void onRemoved() {
                updateButtons(false, isPurchased);
            }

            @Override
            public void onAdded() {
            }
        });
    }


    /**
     * Lets a share method run its step once fetchShareData has stored shareData. It is called only
     * on success.
     */
    private interface ShareDataCallback {
        void onDataLoaded(ShareDetailResponse data);
    }

    private void fetchShareData(boolean showProgress, final ShareDataCallback callback) {
        if (showProgress)
            showProgress("");
        String bookId = "" + bookDetail.getId();
        SpiceRequest request = ServiceManager.getInstance().getApiFactory().getShareApi().getShareDetail(bookId, PaymentMethods.STORE_CODE);
        // RoboSpice caches the reply under a key that includes the book id, with
        // REFRESH_INTERVAL_MS as the expiry. A repeat fetch within that time can therefore be
        // served from the cache.
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + bookId, CartManager.Timeouts.REFRESH_INTERVAL_MS, new RequestListener<ShareDetailResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // On failure only the progress dialog is hidden. The callback is not called, so
                // the tapped share action does nothing.
                hideProgress();
            }

            @Override
            public void onRequestSuccess(ShareDetailResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ShareDetailResponse data) {
                // hideProgress checks that the dialog exists and is showing, so this also works
                // after the silent prefetch from initViews.
                hideProgress();
                // The field is stored before the callback runs, so the share methods that read
                // shareData see the new data.
                shareData = data;
                callback.onDataLoaded(data);
            }
        });
    }

    public void shareFacebook() {
        // Uses cached shareData when present. Otherwise it fetches with a progress dialog and
        // shares when the data arrives. The twitter, email and line methods follow the same
        // pattern.
        if (shareData != null) {
            shareFacebookNow();
        } else {
            fetchShareData(true, new ShareDataCallback() {
                @Override
                public void onDataLoaded(ShareDetailResponse data) {
                    shareFacebookNow();
                }
            });
        }
    }

    private void shareFacebookNow() {
        // Concatenating with an empty string turns a null share URL into the text null, so the
        // extra is never a null value.
        String text = "" + shareData.getData().getShareUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // not installed. The catch then opens the web share page with the URL appended as it is.
        intent.setPackage("com.facebook.katana");
        try {
            getActivity().startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + text));
            getActivity().startActivity(intent);
        }


    }

    private void shareTwitter() {
        if (shareData != null) {
            shareTwitterNow();
        } else {
            fetchShareData(true, new ShareDataCallback() {
                @Override
                public void onDataLoaded(ShareDetailResponse data) {
                    shareTwitterNow();
                }
            });
        }
    }

    private void shareTwitterNow() {
        String text = "" + shareData.getData().getShareUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The title and the text both carry the share URL.
        intent.putExtra(Intent.EXTRA_TITLE, text);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setPackage("com.twitter.android");
        try {
            getActivity().startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            // When the app is missing, the URL is percent-encoded as UTF-8 for both the text and t
            // parameters of the web intent. This keeps characters such as ?, & and = inside the
            // parameter value; for example, an & becomes %26.
            Intent webIntent = null;
            try {
                webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?" +
                        "text=" + URLEncoder.encode(text, "UTF-8") + "&" +
                        "t=" + URLEncoder.encode(String.valueOf(text), "UTF-8")
                ));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            getActivity().startActivity(webIntent);
        }

    }

    private void shareEmail() {
        if (shareData != null) {
            shareEmailNow();
        } else {
            fetchShareData(true, new ShareDataCallback() {
                @Override
                public void onDataLoaded(ShareDetailResponse data) {
                    shareEmailNow();
                }
            });
        }
    }

    private void shareEmailNow() {
        ShareDetailResponse data = shareData;
        Resources res = getResources();
        // This message/rfc822 intent becomes the chooser's main intent. The LabeledIntents built
        // below are offered alongside it.
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TITLE, data.getData().getTitle());
        emailIntent.putExtra(Intent.EXTRA_TEXT, data.getData().getShareUrl());
        emailIntent.setType("message/rfc822");

        PackageManager pm = getActivity().getPackageManager();
        // This plain-text intent only serves to query the installed share targets; it is never
        // started.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, res.getString(ResourceIds.StringIds.share_email_chooser));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each share target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // A target whose package contains android.email also gets the email intent pinned to
            // it. Every target reached before the break is listed, including that one, in the
            // order the query returned them.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("line")) {
                // Stop at twitter, facebook or line
                break;
            }
            // Each listed target gets its own explicit intent that names its activity and carries
            // the title and share URL. It is labelled with the app's own label and icon.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, data.getData().getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, data.getData().getShareUrl());
            intent.setType("text/plain");
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
        }

        // The array keeps list order. EXTRA_INITIAL_INTENTS adds these targets to the chooser on
        // top of its own matches.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        try {
            // An ActivityNotFoundException is caught and nothing is shown.
            startActivity(openInChooser);
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    private void shareLine() {
        if (shareData != null) {
            shareLineNow();
        } else {
            fetchShareData(true, new ShareDataCallback() {
                @Override
                public void onDataLoaded(ShareDetailResponse data) {
                    shareLineNow();
                }
            });
        }
    }

    private void shareLineNow() {
        String text = shareData.getData().getShareUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, "Melnevex");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setPackage("jp.naver.line.android");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing app is reported by this alert. Its OK listener is empty, so closing it
            // does nothing more.
            AlertDialogs.show(getActivity(), false, "You don't have Line application!", "Please install some application Line..", "OK", "", true, false,
                    new AlertDialogs.OkListener() {
                        @Override
                        public void onClick() {
                        }
                    }, null);
        }
    }


    public void bindData(final AudioBookDetailResponse detail) {
        if (detail != null) {
            // bookDetail is assigned only here, whatever the file size, because loadCatalog,
            // fetchShareData and preparePlayer all read it. Nothing else is bound unless
            // fileSize > 0.
            this.bookDetail = detail.getData();
            if (detail.getData().getFileSize() > 0) {
                // update price
                String bookId = bookDetail.getProductId();
                // The price is requested with autoBuy false, so its result only fills priceText. A
                // free book fills priceText at once from its own data.
                loadPrice(bookId, false);

                bookList.clear();
                bookList.add(detail);
                // Purchased: the buy icon, play button and add layout are hidden, and buyButton
                // launches the audio, or opens the library tab when purchaseInfo is null. Not
                // purchased: the buy icon, play button and add layout are shown, and the pause and
                // preview buttons get their listeners.
                if (checkPurchased()) {
                    buyIcon.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    buyButton.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.GONE);
                    buyButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (purchaseInfo != null) {
                                AudioLauncher.launch(getActivity(), purchaseInfo, spiceManager, new AudioDownloadDialog(getActivity()));
                            } else
                                DialogManager.getInstance().getController().showTab(getActivity().getResources().getString(ResourceIds.StringIds.library),
                                        getResources().getString(ResourceIds.StringIds.open_library_message));
                        }
                    });
                } else {
                    buyIcon.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.VISIBLE);
                    buyButton.setVisibility(View.GONE);

                    pauseButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Forcing isPreviewing to true makes togglePreview take its stop
                            // branch whatever the flag held before. Music is then resumed if it
                            // had been playing.
                            isPreviewing = true;
                            togglePreview();
                            if (musicPlaying)
                                MusicService.resumeAfterSample();

                        }
                    });
                    previewButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Forcing false makes togglePreview take its start branch.
                            isPreviewing = false;
                            togglePreview();
                        }
                    });

                    buyIcon.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    buyButton.setVisibility(View.GONE);
                }
                TextView date = (TextView) rootView.findViewById(ResourceIds.ViewIds.date_text);
                // A release date of the form yyyy-MM-dd'T'HH:mm:ss'Z' is cut down to its
                // yyyy-MM-dd part. Because 'Z' is matched as a literal, parse and format both use
                // the device time zone, so the day shown is the day in the string. A value that
                // fails to parse, or a null, is only logged and leaves the date view unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = detail.getData().getReleaseDate();
                String formattedDate = "";
                try {
                    Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(dateString);
                    formattedDate = sdf.format(d);

                    date.setText(formattedDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                titleText.setText(detail.getData().getTitle());
                subtitleText.setText(detail.getData().getDescription());
                // The size comes from the bookData field, which initViews passes in as detail. A
                // size of -1 shows N/A. Any other value gets two decimals and the unit, so 3.456
                // shows as 3.46 followed by the unit.
                if (bookData.getData().getSize() == -1) {
                    sizeText.setText("N/A");
                } else {
                    String sizeString = String.format("%.02f", bookData.getData().getSize());
                    sizeText.setText(sizeString + " " + bookData.getData().getSizeUnit());
                }
                authorName = detail.getData().getAuthorName();
                // Each call hides the value, and its label where one is given, when the text is
                // empty. It turns the value into a widget link when an id is present. Author and
                // category use the first id of their lists.
                setTextOrHide(narratorLabel, narratorText, detail.getData().getNarratorName(), detail.getData().getNarratorWidgetId());
                setTextOrHide(null, authorNameText, authorName, detail.getData().getAuthorWidgetIds().get(0));
                setTextOrHide(publisherLabel, publisherNameText, detail.getData().getPublisherName(), detail.getData().getPublisherWidgetId());
                setTextOrHide(distributorLabel, distributorText, detail.getData().getDistributorName(), detail.getData().getDistributorWidgetId());
                setTextOrHide(categoryLabel, categoryText, detail.getData().getCategoryName(), detail.getData().getCategoryWidgetIds().get(0));
                String publisherWidgetId = detail.getData().getPublisherWidgetId();
                String distributorWidgetId = detail.getData().getDistributorWidgetId();
                // When publisher and distributor have the same non-empty widget id, the
                // distributor row is hidden and only the publisher row stays.
                if (publisherWidgetId != null && !publisherWidgetId.isEmpty() && distributorWidgetId != null && !distributorWidgetId.isEmpty() && publisherWidgetId.equals(distributorWidgetId)) {
                    distributorLabel.setVisibility(View.GONE);
                    distributorText.setVisibility(View.GONE);
                }
                typeText.setText("AUDIO");
                imageLoader.displayImage(detail.getData().getCoverUrl(), coverImage, displayOptions);
                authorText.setText(detail.getData().getAuthorLine());
                ratingText.setText(String.valueOf(detail.getData().getRating()));
                publisherText.setText(detail.getData().getPublisherInfo());
                copyrightText.setText(detail.getData().getCopyright());
                timeFormatter = new TimeFormatter();
                // Duration is taken as seconds and multiplied by 1000 for the formatter, so 125 is
                // passed as 125000.
                long duration = detail.getData().getDuration();

                durationText.setText(timeFormatter.format(duration * 1000));
                float fileSize = detail.getData().getFileSize();
                Log.d("duration", fileSize + "");
                DecimalFormat sizeFormat = new DecimalFormat("###,##0.00");
                // The byte count is divided by 1024 twice, so 5242880 gives 5.00. The pattern also
                // adds grouping, so 1536.5 shows as 1,536.50 Mb.
                float fileSizeMb = (fileSize / 1024) / 1024;
                fileSizeText.setText(sizeFormat.format(fileSizeMb) + " Mb");
                // playButton shares buttonClickListener, whose play_button branch toggles the
                // sample.
                playButton.setOnClickListener(buttonClickListener);
            }
        }
    }

    private void onPlayerPrepared(MediaPlayer mp) {
        // Runs from onPrepared. It hides the progress bar, shows the pause button, switches the
        // play icon to pause and then starts the prepared player.
        progressBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        previewButton.setVisibility(View.GONE);
        playButton.setImageResource(ResourceIds.DrawableIds.ic_sample_pause);
        mp.start();
    }

    private void stopPlayback() {
        // Reached from togglePreview and from MusicService stop requests. Clearing isPreviewing
        // here means the next tap starts a new preview.
        isPreviewing = false;
        progressBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        previewButton.setVisibility(View.VISIBLE);
        playButton.setImageResource(ResourceIds.DrawableIds.ic_sample_play);
        stopAndReset();
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    public void setBookData(AudioBookDetailResponse detail) {
        bookData = detail;
        // A new AudioItem is built on each call from the id as a string, the author, the title and
        // the cover URL. Views that are already bound are not refreshed.
        purchaseInfo = new AudioItem();
        purchaseInfo.setId(String.valueOf(bookData.getData().getId()));
        purchaseInfo.setAuthorName(bookData.getData().getAuthorName());
        purchaseInfo.setTitle(bookData.getData().getTitle());
        purchaseInfo.setCoverUrl(bookData.getData().getCoverUrl());
    }

    private void updatePrice(ArrayList<PriceInfo> list) {
        // Only the first PriceInfo is used. An empty list keeps the current price text, which is
        // shown in either case.
        if (!list.isEmpty()) {
            bookData.getData().setPriceText(list.get(0).parseToolderPrice().getPriceText());
        }
        priceText.setText(bookData.getData().getPriceText());
    }

    private void loadPrice(String sku, final boolean autoBuy) {
        // A paid book asks PriceRequester for its single SKU; a free book is marked loaded at
        // once. With autoBuy, both paths dismiss the loading dialog and call purchaseFlow again.
        // That call now finds priceLoaded true and opens the purchase UI instead of loading again.
        if (!bookData.getData().isFree()) {
            PriceRequester helper = new PriceRequester(getActivity(), spiceManager);
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);
            helper.requestPrices(skuList, new PriceRequester.PriceListener() {
                @Override
                public void onPriceSuccess(ArrayList<PriceInfo> prices) {
                    Log.i(logTag, "onRequestPriceSuccess : ");
                    priceLoaded = true;
                    updatePrice(prices);
                    if (autoBuy) {
                        if (loadingDialog != null && loadingDialog.isProgressShowing()) {
                            loadingDialog.dismissProgress();
                        }
                        purchaseFlow();
                    }
                }

                @Override
                public void onPriceFail() {
                    // A failure leaves priceLoaded false, so the next buy tap shows the loading
                    // dialog and requests the price again.
                    priceLoaded = false;
                    loadingDialog.dismissProgress();
                    Log.i(logTag, "onRequestPriceFail");
                }
            });
        } else {
            priceLoaded = true;
            priceText.setText(bookData.getData().getPriceText());
            if (autoBuy) {
                if (loadingDialog != null && loadingDialog.isProgressShowing()) {
                    loadingDialog.dismissProgress();
                }
                purchaseFlow();
            }
        }
    }


    private void purchaseFlow() {
        checkAndBuy();
    }

    private void checkAndBuy() {
        // A user who is not logged in gets only a toast and the login dialog.
        if (!ServiceManager.getInstance().getSessionManager().isLoggedIn()) {
            Toast.makeText(getActivity(), getResources().getString(ResourceIds.StringIds.login_required), Toast.LENGTH_SHORT).show();
            DialogManager.getInstance().getController().showLogin(false);
        } else {
            // Example for a bundle app: a member gets PriceListDialog with true as its last
            // argument, and a non-member gets addToLibrary for a free book or the purchasable
            // check for a paid one. Outside bundle apps every user gets PriceListDialog with
            // false.
            if (priceLoaded) {
                boolean isMember = ServiceManager.getInstance().getSessionManager().getCurrentUser().isMember();
                if (CartManager.isBundleApp()) {
                    if (isMember) {
                        final PriceListDialog dialog = new PriceListDialog(getActivity(), new CatalogAudioPriceDialogInfo(
                                bookData.getData()), isMember, spiceManager, getChildFragmentManager(), purchaseInfo, true);
                        dialog.show(getChildFragmentManager(), "");
                        dialog.setPurchaseListener(purchaseListener);
                    } else {
                        if (bookData.getData().isFree()) {
                            addToLibrary(purchaseInfo);
                        } else {
                            Log.d("Audio.Detail.Price", "ID : " + bookData.getData().getId());
                            Log.d("Audio.Detail.Price", "SKU" + bookData.getData().getSku());
                            // The book id is passed as the widget id, along with the SKU.
                            requestAddToLibrary(String.valueOf(bookData.getData().getId()), bookData.getData().getSku());
                        }
                    }
                } else {
                    final PriceListDialog dialog = new PriceListDialog(getActivity(), new CatalogAudioPriceDialogInfo(
                            bookData.getData()), isMember, spiceManager, getChildFragmentManager(), purchaseInfo, false);
                    dialog.show(getChildFragmentManager(), "");
                    dialog.setPurchaseListener(purchaseListener);
                }
            } else {
                // With no price yet, the loading dialog is shown and loadPrice runs with autoBuy
                // true. Its result calls purchaseFlow again.
                loadingDialog.showProgress(false, getResources().getString(ResourceIds.StringIds.loading));
                loadPrice(bookData.getData().getProductId(), true);
            }
        }
    }

    /**
     * Of these callbacks, only onPurchaseCompleted and onPackageDialogRequested do anything; the
     * others are empty.
     */
    private PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onBookPurchased(BookInfo info, int purchaseContent) {
        }

        @Override
        public void onBookInfo(String bookInfo) {
        }

        @Override
        public void onWidgetPurchased(WidgetInfo widgetInfo, int purchaseContent) {
        }

        @Override
        public void onPurchaseStarted() {
        }

        @Override
        public void onPurchaseCancelled() {
        }

        @Override
        public void onPurchaseFailed() {
        }

        @Override
        public void onPaymentStarted() {
        }

        @Override
        public void onPaymentCancelled() {
        }

        @Override
        public void onPaymentFailed() {
        }

        @Override
        public void onTopUpRequested() {
        }

        @Override
        public void onTopUpCompleted() {
        }

        @Override
        public void onSkuChanged(String skucurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onLoginRequested() {
        }

        @Override
        public void onPurchaseCompleted() {
            // Switches to the purchased state the same way bindData does for a book already owned.
            // Setting isPurchased means later list updates leave the layouts' visibility alone.
            isPurchased = true;
            addLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            buyIcon.setVisibility(View.GONE);
            buyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (purchaseInfo != null) {
                        AudioLauncher.launch(getActivity(), purchaseInfo, spiceManager, new AudioDownloadDialog(getActivity()));
                    } else
                        DialogManager.getInstance().getController().showTab(getActivity().getResources().getString(ResourceIds.StringIds.library),
                                getResources().getString(ResourceIds.StringIds.open_library_message));
                }
            });
        }

        @Override
        public void onPackageDialogRequested() {
            // Opens BookPurchaseDialog in this fragment's child fragment manager.
            BookPurchaseDialog dialog = new BookPurchaseDialog(getActivity(), spiceManager);
            dialog.show(getChildFragmentManager(), "");

        }

        @Override
        public void onSubscriptionStarted() {
        }

        @Override
        public void onSubscriptionCompleted() {
        }

        @Override
        public void onSubscriptionCancelled() {
        }

        @Override
        public void onSubscriptionFailed() {
        }

        @Override
        public void onResultMessage(String message, boolean isOk) {
        }

        @Override
        public void onProgress(int index, int totalSize) {
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadCompleted() {
        }

        @Override
        public void onDownloadFailed() {
        }

        @Override
        public void onWidgetSelected(int widgetId) {
        }

        @Override
        public void onBuyClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onRentClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onSubscribeClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onGiftClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onSampleClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onReadClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onDownloadClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }

        @Override
        public void onShareClicked(View view, String skuCurrent, String skuNext, int widgetId) {
        }
    };

    private void addToLibrary(final AudioItem item) {
        final ProgressDialog2 dialog = new ProgressDialog2(getActivity());
        // The request carries the account, the item id and 2. A failed request and a reply whose
        // success flag is false both dismiss the dialog and show the same toast.
        dialog.showProgress(false, getString(ResourceIds.StringIds.adding_to_library));
        if (ServiceManager.getInstance().getSessionManager().isLoggedIn()) {
            SpiceRequest request = ServiceManager.getInstance().getApiFactory().getShopApi().addFreeItem(
                    ServiceManager.getInstance().getSessionManager().getCurrentUser().getAccount(), item.getItemId(), 2);
            spiceManager.execute(request, new RequestListener<ResultResponse>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    dialog.dismissProgress();
                    Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestSuccess(ResultResponse response) {
                    handleResponse(response);
                }

                public void handleResponse(ResultResponse result) {
                    dialog.dismissProgress();
                    if (result.getData().isSuccess()) {
                        showAddedDialog(item);
                    } else {
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void showAddedDialog(final AudioItem item) {
        // If the library tab exists, its fragment is looked up by the localized library string
        // used as its tag and asked to sync, so the new item appears there.
        if (FragmentTabs.libraryTabAdded) {
            LibraryShelfFragment fragmentLibrary = (LibraryShelfFragment) getActivity().getSupportFragmentManager().findFragmentByTag(StringUtils.getLocalizedString(getActivity(), ResourceIds.StringIds.library));
            if (fragmentLibrary != null) {
                fragmentLibrary.syncLibrary(false);
            }
        }
        Resources resourcesPackage = StringUtils.getLocalizedResources(getActivity());
        // The message is the prefix, a newline, the title in quotes, then the suffix, all from the
        // localized resources.
        String purchaseMessage = resourcesPackage.getString(ResourceIds.StringIds.added_message_prefix) + "\n\"" + item.getItemTitle() + "\" " + resourcesPackage.getString(ResourceIds.StringIds.added_message_suffix);


        // The dialog's second button launches the added audio with a download dialog.
        AlertDialogs.show(getActivity(), true, resourcesPackage.getString(ResourceIds.StringIds.added_title),
                purchaseMessage, resourcesPackage.getString(ResourceIds.StringIds.dialog_close), resourcesPackage.getString(ResourceIds.StringIds.dialog_listen),
                false, true, null, new AlertDialogs.ActionListener() {
                    @Override
                    public void onClick() {
                        AudioLauncher.launch(getActivity(), item, spiceManager, new AudioDownloadDialog(getActivity()));
                    }
                });
    }

    private void requestAddToLibrary(String widgetId, String sku) {
        loadingDialog.showProgress(false, getActivity().getResources().getString(ResourceIds.StringIds.loading));

        // These final copies let the anonymous listener below read the values, since the
        // parameters are not final.
        final String sku2 = sku;
        final String widgetId2 = widgetId;
        SpiceRequest request = ServiceManager.getInstance().getApiFactory().getShopApi().checkPurchasable(
                ServiceManager.getInstance().getSessionManager().getCurrentUser().getAccount(),
                PaymentMethods.STORE_CODE,
                widgetId,
                2);

        spiceManager.execute(request, new RequestListener<ResultResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(getActivity(), e.toString(),
                        Toast.LENGTH_LONG).show();
                loadingDialog.dismissProgress();
            }

            @Override
            public void onRequestSuccess(ResultResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ResultResponse result) {
                loadingDialog.dismissProgress();
                // A true success flag means the item can be bought, so BuyActivity opens. False
                // shows the already-in-library toast.
                if (result.getData().isSuccess()) {
                    openBuyActivity(widgetId2, sku2);
                } else {
                    Toast.makeText(getActivity(), "You already have this item on your library.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void openBuyActivity(String widgetId, String sku) {
        // BuyActivity receives the SKU, the widget id and type 4 as extras under the keys shown.
        Intent buy = new Intent(getActivity(), BuyActivity.class);
        buy.putExtra("buy_sku", sku);
        buy.putExtra("buy_widget_id", widgetId);
        buy.putExtra("buy_type", 4);
        startActivity(buy);
    }

    public void stopAndReset() {
        // Calling stop and then reset returns the shared player to its idle state, which
        // preparePlayer needs before setDataSource.
        getPlayer().stop();
        getPlayer().reset();

    }

    private void setTextOrHide(final TextView label, final TextView tv, String text, final String link) {
        // label may be null, as it is for the author. Example: an empty narrator name with a
        // widget id still colours and links the text view, then hides both the view and its label.
        if (tv != null) {
            if (link != null && !link.isEmpty()) {
                tv.setTextColor(getResources().getColor(ResourceIds.ColorIds.link_text));
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadWidget(link);
                    }
                });

            } else {
                tv.setTextColor(getResources().getColor(android.R.color.black));

            }
            if (text != null && !text.isEmpty()) {
                tv.setText(text);
            } else {
                tv.setVisibility(View.GONE);
                if (label != null)
                    label.setVisibility(View.GONE);
            }
        }
    }

    private void ensureDialog() {
        // Creates the shared progress dialog on first use only.
        if (dialog == null) {
            dialog = new ProgressDialog2(getActivity());
        }
    }

    private void showProgress(String msg) {
        ensureDialog();
        // Without an activity nothing is shown. An empty message falls back to the generic loading
        // text.
        if (getActivity() != null) {
            if (msg.isEmpty()) {
                dialog.showProgress(false, getActivity().getString(ResourceIds.StringIds.loading));
            } else {
                dialog.showProgress(false, msg);
            }
        }
    }

    private void hideProgress() {
        if (dialog != null && dialog.isProgressShowing()) {
            dialog.dismissProgress();
        }
    }

    private void loadWidget(final String link) {
        ensureDialog();
        showProgress("");


        // Requests the widget named by link through ObServiceContext. On success an
        // AudioWidgetDialog titled with the result's name opens in the child fragment manager; on
        // failure only the progress dialog goes away.
        SpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(link);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                hideProgress();
            }

            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult obAudioWidgetCoreRequestResult) {
                handleResponse(obAudioWidgetCoreRequestResult);
            }

            public void handleResponse(ObAudioWidgetCoreRequestResult result) {
                hideProgress();

                new AudioWidgetDialog(result.getResult().getName(),
                        true, result, 4, link, spiceManager).show(getChildFragmentManager(), "");
            }
        });
    }
}
