/*
 * Runs the app's main screen: one activity that builds a tab pager of store and library fragments,
 * a navigation drawer and an optional footer menu. Drawer items, footer taps, deep links and
 * dialogs all reach navigateTo or the tab pager through the listener objects this activity hands
 * out. Static view and flag fields let other classes change the title bar and read feature
 * switches, so they hold real values only after onCreate has run loadFeatureFlags. onStart
 * validates the session token and schedules tokenCheckRunnable to repeat, while message and
 * notification badges combine server counts with lists cached in SharedPreferences. Login and
 * logout reset the library tabs, cart, download queue and push tags, and onActivityResult reads
 * payment results by request code.
 */
package melnevex.libv3.ui.base;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shop.CartManager;
import com.app.AppConfig;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.helpshift.Helpshift;
import com.launch.prompt.LaunchPrompt;
import com.newrelic.agent.android.NewRelic;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import melnevex.lib.BookOpener;
import melnevex.lib.Clock;
import melnevex.lib.CommonUtils;
import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.TaskQueue;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.config.UserInfo;
import melnevex.lib.core.AppEvent;
import melnevex.lib.core.BaseActivity;
import melnevex.lib.core.EventBus;
import melnevex.lib.core.QueryParam;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.MelnevexService;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceRegistry;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ookbeeme.service.libraryapi.model.RemovedItemInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueBooleanCore;
import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ookbeeme.service.response.BookPromotion;
import melnevex.lib.ookbeeme.service.response.PromotionResponse;
import melnevex.lib.ookbeeme.service.response.TokenResponse;
import melnevex.lib.ookbeeme.service.response.TokenValidationResult;
import melnevex.lib.ookbeeme.service.tracking.referral.ReferralTracker;
import melnevex.lib.ookbeeme.services.message.GetCountNewMessageCore;
import melnevex.lib.ookbeeme.services.message.GetMessageCore;
import melnevex.lib.ookbeeme.services.message.GetNotificationsCore;
import melnevex.lib.ookbeeme.services.message.ListNotificationInfo;
import melnevex.lib.ookbeeme.services.message.MessageInfo;
import melnevex.lib.ookbeeme.services.message.NotificationsInfo;
import melnevex.lib.social.ObFacebookShareHandler;
import melnevex.lib.store.AccountService;
import melnevex.lib.store.ApiCallback;
import melnevex.lib.store.ApiRequest;
import melnevex.lib.app.AppContext;
import melnevex.lib.api.Response;
import melnevex.lib.store.SessionFlags;
import melnevex.lib.store.issue.IssueCollection;
import melnevex.lib.ui.custom.placeholder.PlaceholderUtils;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.dialog.TrackingDialog;
import melnevex.lib.ui.dialog.UiUtils;
import melnevex.lib.ui.download.DownloadDialogFragment;
import melnevex.lib.ui.download.DownloadQueueDialog;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.audio.AudioBookItem;
import melnevex.lib.v3.audio.AudioDownloadItem;
import melnevex.lib.v3.audio.AudioDownloadListener;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.data.adapter.facebookshare.PromotionFacebookShareInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.FileStore;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.lib.v3.util.TrackingMode;
import melnevex.lib.v3.util.UsageSession;
import melnevex.libv3.CallReceiver;
import melnevex.libv3.DebugLog;
import melnevex.libv3.HeadSetReceiver;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.LoginListener;
import melnevex.libv3.listener.StoreActionListener;
import melnevex.libv3.listener.ValidationListener;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.payment.ObServicePaymentContext;
import melnevex.libv3.service.shop.payment.SmartClaimCore;
import melnevex.libv3.service.shop.payment.SmartPaymentAccessTokenCore;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.controller.QuickSettingDialog;
import melnevex.libv3.ui.base.pricedialog.BookPurchaseDialog;
import melnevex.libv3.ui.base.pricedialog.FeedbackDialog;
import melnevex.libv3.ui.base.pricedialog.HelpDialog;
import melnevex.libv3.ui.base.pricedialog.HowToDialog;
import melnevex.libv3.ui.base.pricedialog.LoginDialog;
import melnevex.libv3.ui.base.pricedialog.ProfileEditDialog;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.base.pricedialog.PromoCodeDialog;
import melnevex.libv3.ui.base.pricedialog.PromotionShareBookDialog;
import melnevex.libv3.ui.base.pricedialog.ResetDataDialog;
import melnevex.libv3.ui.base.pricedialog.SearchDialog;
import melnevex.libv3.ui.base.tab.AudioBooksFragment;
import melnevex.libv3.ui.base.tab.CategoriesFragment;
import melnevex.libv3.ui.base.tab.FeatureBooksFragment;
import melnevex.libv3.ui.base.tab.MagazinesFragment;
import melnevex.libv3.ui.base.tab.MoreFragment;
import melnevex.libv3.ui.base.tab.NewspapersFragment;
import melnevex.libv3.ui.base.tab.PurchaseFragment;
import melnevex.libv3.ui.base.tab.TabNavigationListener;
import melnevex.libv3.ui.base.tab.TopChartsFragment;
import melnevex.libv3.ui.base.tab.TransactionsFragment;
import melnevex.libv3.ui.base.shelf.LibraryShelfFragment;
import melnevex.libv3.ui.base.shelf.MyShelfTab;
import melnevex.libv3.ui.browse.BrowseFragment;
import melnevex.libv3.ui.feature.layout.FeatureLayoutFragment;
import melnevex.libv3.ui.message.MessageDialog;
import melnevex.libv3.ui.message.NotificationDialog;
import melnevex.libv3.ui.message.NotificationListener;
import melnevex.libv3.ui.promotion.PromotionFragment;
import melnevex.libv3.utilities.AppLifecycleTracker;
import melnevex.libv3.utilities.AutoDownloader;
import melnevex.libv3.utilities.ExternalBrowser;
import melnevex.libv3.utilities.ItemNavigator;
import melnevex.libv3.utilities.SettingsActivity;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.TokenValidator;
import melnevex.libv3.utilities.UserDataManager;

import org.json.JSONObject;

/**
 * Registered with EventBus as an Observer in onCreate and removed in onDestroy, so update() gets
 * tracking-mode and download-count events only while the activity exists.
 */
public class FragmentTabs extends BaseActivity implements Observer {

   public static boolean messagesEnabled;
   public static boolean purchaseEnabled;
   public static boolean transactionsEnabled;
   public static boolean extraTabEnabled;
   public static boolean footerMenuEnabled;
   /**
    * Set from the access-token response in claimSmartPayment, whether or not that response reports
    * success.
    */
   public static String smartMsisdn;
   /**
    * Holds the smart-payment token only when claimSmartPayment runs with waitProgress true, and a
    * 25-minute CountDownTimer sets it back to null.
    */
   public static String smartClaimKey;

   /**
    * These static views are bound in loadFeatureFlags, and the static title helpers dereference
    * them with no null check, so setTitle, refreshTitle and setTitleText must not run before
    * onCreate has bound them.
    */
   private static LinearLayout navButtonLeft;
   private static LinearLayout bottomBar;
   private static ImageView navButtonRight;
   private static ImageView actionButton;
   private static TextView subtitleView;
   private static TextView titleView;

   /**
    * Each group on a line is set by one chained assignment from a single resource boolean in
    * loadFeatureFlags, so the three names in a group always hold the same value.
    */
   public static boolean featureTabEnabled, bookEnabled, hasBookTab;
   public static boolean magazineTabEnabled, magazineEnabled, hasMagazineTab;
   public static boolean newspaperTabEnabled, newspaperEnabled, hasNewspaperTab;
   /**
    * categoryTabEnabled controls the audio tab in setupDrawerTabs and showDefaultTab, and it also
    * controls whether onStart starts the audio widget service.
    */
   public static boolean categoryTabEnabled, audioEnabled, hasAudioTab;
   public static boolean chartsTabEnabled;
   public static boolean categoriesEnabled;
   public static boolean browseEnabled;
   /**
    * All three get the same library_enabled value, and libraryEnabled decides whether the library
    * and shelf tabs are added and whether login lands on the library.
    */
   public static boolean libraryEnabled, libraryTabAdded, isLibraryTab;
   public static boolean offlineEnabled;
   public static boolean promotionEnabled;
   public static boolean storeEnabled;
   public static boolean seriesEnabled;
   public static boolean promoEnabled;
   public static boolean userMessagesEnabled;
   public static boolean appMessagesEnabled;
   public static boolean newsEnabled;
   public static boolean sidebarEnabled;
   public static boolean helpEnabled;
   public static boolean sharingEnabled;
   public static boolean walletEnabled;
   public static boolean smartPayEnabled;
   public static boolean voucherEnabled;
   public static boolean notificationEnabled;
   public static boolean profileEnabled;

   /**
    * Assigned in onCreate before any listener can fire, then used as the Context for
    * ItemNavigator, AutoDownloader, dialogs and runOnUiThread calls made from callbacks.
    */
   public static FragmentActivity instance = null;
   /**
    * The title shown in the main title view. setTitleText changes it, and refreshTitle restores it
    * after a pushed subtitle has been shown.
    */
   private static String currentTitle = "";
   /**
    * Stack of subtitles: pushTitle appends and popTitle drops the top, showing the entry below it
    * or the main title when one or none remain.
    */
   private static ArrayList<String> titleStack = new ArrayList<String>();
   /**
    * Static so it outlives a recreated activity, and it pairs GoogleAnalytics reportActivityStart
    * in onStart with one reportActivityStop in onDestroy or the exit dialog.
    */
   private static boolean analyticsRegistered = false;
   /**
    * When true, onCreate asks StorageManager.LibraryHelper to schedule a library sync after the
    * first tab has been chosen.
    */
   public static boolean autoDownloadOnLaunch = false;

   private ViewGroup contentContainer;
   private ListView drawerList;
   private DrawerLayout drawerLayout;
   private NavigationDrawerManager drawerManager;
   private LoginDialog loginDialog;
   /**
    * Last notification list from the server or from NotificationDialog, handed to
    * NotificationDialog.newInstance. It stays null until one fetch has succeeded.
    */
   private ListNotificationInfo lastNotificationInfo;
   private HeadSetReceiver headsetReceiver;
   private CallReceiver callReceiver;
   private PromotionShareBookDialog promotionShareDialog;
   private RelativeLayout downloadBadgeLayout;
   private TextView downloadCountView;
   private ImageButton downloadButton;
   private ImageButton trackingButton;
   private CallbackManager callbackManager;
   private SharedPreferences prefs;
   /**
    * Once a new-message dialog has been shown it turns true and stays true for the activity's
    * life, so fetchLatestMessages and showNewMessageDialog never open a second one.
    */
   private boolean messageDialogShown;
   private ProgressDialog progressDialog;
   /**
    * Created in loadFeatureFlags. It holds the tab fragments by name, and getCurrentTabTag reads
    * its current tab name.
    */
   public FragmentTabManager tabPager;
   /**
    * 900000 ms is 15 minutes, the delay between runs of tokenCheckRunnable once onStart has
    * validated the token.
    */
   private long tokenCheckIntervalMillis = 900000L;
   private Handler handler = new Handler();
   String[] storeModes = {"Buffet", "A-La-Carte"};
   private boolean firstRun = true;
   /**
    * These two fixed values are the type and starting id that refreshMessageBadges passes to
    * fetchNotifications.
    */
   private String messageType = "n";
   private String messageId = "0";
   /**
    * Set by the two count callbacks and read and reset by updateMessageBadge, so a badge is
    * published only after the needed response has arrived.
    */
   private boolean appMessageLoaded = false;
   private boolean userMessageLoaded = false;
   /**
    * Counts last returned by the server for app and user messages. Each count callback adds both
    * to the cached unread counts.
    */
   private int appUnreadCount = 0;
   private int userUnreadCount = 0;

   /**
    * Registered with DialogManager in onCreate. Each onOpen handler sets the title, selects a
    * drawer entry, then asks tabPager to show a tab and subtab chosen by the category string.
    */
   private StoreActionListener actionListener = new StoreActionListener() {
      @Override
      public void onShowMessage(boolean isLogin, String description) {
         MessageDialog messageDialog = new MessageDialog(false, FragmentTabs.this.tabListener, FragmentTabs.this.spiceManager,
            FragmentTabs.this);
         messageDialog.setMessage(isLogin, description);
         messageDialog.show(FragmentTabs.this.getSupportFragmentManager(), "");
      }

      @Override
      public void onOpenShelf(String url) {
         // The title and drawer selection change before the tab does, so callers see the library
         // title even while the shelf fragment is still loading.
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_my_library));
         FragmentTabs.this.drawerManager.selectMenu(99021);
         FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_my_shelf),
            getResources().getString(ResourceIds.StringIds.subtab_shelf));
         // <app_scheme>://shelf/restore: the removed items to restore, over the reading list (back leaves them)
         if (url.endsWith("/restore")) {
            // The transaction is put on the back stack, so onBackPressed sees a non-zero entry
            // count and pops it instead of showing the exit dialog.
            getSupportFragmentManager().beginTransaction().add(ResourceIds.ViewIds.tab_content,
               new MyShelfTab(null, MyShelfTab.ShelfMode.RESTORE, FragmentTabs.this)).addToBackStack(null).commit();
         }
      }

      @Override
      public void onOpenLibrary(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_my_library));
         FragmentTabs.this.drawerManager.selectMenu(99044);
         // Only book, magazine and audio are matched. Any other category leaves the current tab
         // showing, although the title and drawer selection have already changed.
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         } else if (category.equals("audio")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_audio));
         }
      }

      @Override
      public void onOpenPromotion() {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_promotion));
         FragmentTabs.this.drawerManager.selectMenu(99022);
         FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_promotion), getResources().getString(ResourceIds.StringIds.subtab_book));
      }

      @Override
      public void onOpenTopCharts(String category) {
         // The screen is tracked before the category is checked, so an unknown category is still
         // recorded as a Top Charts view.
         FragmentTabs.this.getTracker().trackScreen("Screen - Top Charts");
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_top_charts));
         FragmentTabs.this.drawerManager.selectMenu(99023);
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_top_charts), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_top_charts), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         } else if (category.equals("newspaper")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_top_charts), getResources().getString(ResourceIds.StringIds.subtab_newspaper));
         } else if (category.equals("audio")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_top_charts), getResources().getString(ResourceIds.StringIds.subtab_audio));
         }
      }

      @Override
      public void onOpenPurchases(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_payment));
         FragmentTabs.this.drawerManager.selectMenu(99028);
         // Only book and magazine have purchase subtabs, and other values change only the title
         // and drawer.
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_payment), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_payment), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         }
      }

      @Override
      public void onOpenTransactions(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_transactions));
         FragmentTabs.this.drawerManager.selectMenu(99029);
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_transactions), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_transactions), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         } else if (category.equals("audio")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_transactions), getResources().getString(ResourceIds.StringIds.subtab_audio));
         }
      }

      @Override
      public void onOpenBrowse(String category) {
         FragmentTabs.this.getTracker().trackScreen("Screen - Browse");
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_browse));
         FragmentTabs.this.drawerManager.selectMenu(99038);
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_browse), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_browse), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         } else if (category.equals("audio")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_browse),
               getResources().getString(ResourceIds.StringIds.subtab_audio));
         }
      }

      @Override
      public void onOpenCategories(String category) {
         FragmentTabs.this.getTracker().trackScreen("Screen - Categories");
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_categories));
         FragmentTabs.this.drawerManager.selectMenu(99039);
         if (category.equals("book")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_categories), getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (category.equals("magazine")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_categories), getResources().getString(ResourceIds.StringIds.subtab_magazine));
         } else if (category.equals("audio")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_categories), getResources().getString(ResourceIds.StringIds.subtab_audio));
         }
      }

      @Override
      public void onOpenBooks(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_books));
         FragmentTabs.this.drawerManager.selectMenu(99024);
         // Only the feature subtab is tracked as a screen view. The other book subtabs switch tabs
         // without tracking.
         if (category.equals("feature")) {
            FragmentTabs.this.getTracker().trackScreen("Screen - Featured Books");
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_feature));
         } else if (category.equals("topcharts")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_top_charts));
         } else if (category.equals("newreleases")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_new_releases));
         } else if (category.equals("follow")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_follow));
         } else if (category.equals("category")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_category));
         }
      }

      @Override
      public void onOpenAudio(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_audio));
         FragmentTabs.this.drawerManager.selectMenu(99027);
         if (category.equals("feature")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_feature));
         } else if (category.equals("topcharts")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_top_charts));
         } else if (category.equals("newreleases")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_new_releases));
         } else if (category.equals("follow")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_follow));
         } else if (category.equals("category")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_category));
         }
      }

      @Override
      public void onOpenNewspapers(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_newspapers));
         FragmentTabs.this.drawerManager.selectMenu(99026);
         if (category.equals("feature")) {
            FragmentTabs.this.getTracker().trackScreen("Screen - Featured Newspapers");
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_feature));
         } else if (category.equals("topcharts")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_top_charts));
         } else if (category.equals("newreleases")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_new_releases));
         } else if (category.equals("follow")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_follow));
         } else if (category.equals("category")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_category));
         }
      }

      @Override
      public void onOpenMagazines(String category) {
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_magazines));
         FragmentTabs.this.drawerManager.selectMenu(99025);
         if (category.equals("feature")) {
            FragmentTabs.this.getTracker().trackScreen("Screen - Featured Magazines");
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_feature));
         } else if (category.equals("topcharts")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_top_charts));
         } else if (category.equals("newreleases")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_new_releases));
         } else if (category.equals("follow")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_follow));
         } else if (category.equals("category")) {
            FragmentTabs.this.tabPager.showTab(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_category));
         }
      }

      @Override
      public void onPromotionShare(String bookCode, String source) {
         // The source is compared without regard to case, and only this one source opens the share
         // dialog, always with isRedeemPromotion false.
         if (source.equalsIgnoreCase("promotion_share_before_get_book")) {
            FragmentTabs.this.showPromotionShareDialog(bookCode, false);
         }
      }
   };

   /**
    * Handed to NotificationDialog. It lets the dialog read and set the drawer's notification
    * badge, keep the list it loaded, and open items.
    */
   private NotificationListener notificationListener = new NotificationListener() {
      @Override
      public void setNotificationCount(String title) {
         FragmentTabs.this.drawerManager.setNotificationCount(title);
         FragmentTabs.this.drawerManager.refresh();
      }

      @Override
      public String getNotificationCount() {
         return FragmentTabs.this.drawerManager.getNotificationCount();
      }

      @Override
      public void onNotificationsLoaded(ListNotificationInfo arrayListNotiInfo) {
         // Kept so the next NotificationDialog opens with this list instead of the last server
         // result.
         FragmentTabs.this.lastNotificationInfo = arrayListNotiInfo;
      }

      @Override
      public void openItem(int action, String params, String bookName, AudioBookInfo item) {
         // The item is only given for audio books
         if (action != 4) {
            // Action 4 with a null item does nothing. Every other action goes to ItemNavigator
            // with the params as the link.
            ItemNavigator.open(params, null, 0, FragmentTabs.instance, FragmentTabs.this.spiceManager, action, false);
         } else if (item != null) {
            FragmentTabs.this.openAudioBook(params, bookName, item);
         }
      }
   };

   /**
    * Passed to NavigationDrawerManager. onMenuAction turns the drawer's numeric action codes into
    * dialogs and commands, and codes with no case fall to default and are ignored.
    */
   private MenuActionListener navigationListener = new MenuActionListener() {
      @Override
      public void openUrl(String url) {
         FragmentTabs.this.openUrl(url);
      }

      @Override
      public void openLink(String navigation) {
         FragmentTabs.this.handleNavigation(navigation);
      }

      @Override
      public void onMenuAction(int action) {
         switch (action) {
            case 901:
               FragmentTabs.this.showLoginDialog(true);
               break;
            case 902:
               FragmentTabs.this.performLogout(true);
               break;
            case 903:
               FragmentTabs.this.showHelpDialog();
               break;
            case 904:
               FragmentTabs.this.showPromoDialog();
               break;
            case 905:
               FragmentTabs.this.showResetDataDialog();
               break;
            case 907:
               FragmentTabs.this.refreshLibrary(false);
               break;
            case 908:
               FragmentTabs.this.showFeedbackDialog();
               break;
            case 909:
               FragmentTabs.this.showProfileSettings();
               break;
            case 911:
               FragmentTabs.this.openSettings();
               break;
            case 912:
               FragmentTabs.this.showCartDialog();
               break;
            case 914:
               FragmentTabs.this.showMessagesDialog();
               break;
            case 915:
               FragmentTabs.this.showNotificationsDialog();
               break;
            case 916:
               // Helpshift is installed in onCreate only when helpshiftEnabled is set, so both
               // Helpshift cases check the same flag before calling it.
               if (PaymentMethods.helpshiftEnabled) {
                  FragmentTabs.this.getTracker().trackScreen("Screen \u2013 Help");
                  Helpshift.showFAQs(FragmentTabs.this);
               }
               break;
            case 917:
               if (PaymentMethods.helpshiftEnabled) {
                  Helpshift.showConversation(FragmentTabs.this);
               }
               break;
            case 918:
               FragmentTabs.this.showHowToDialog();
               break;
            case 919: {
               // The dialog size follows CartManager.isTablet, which onCreate sets from the
               // is_tablet resource.
               DownloadDialogFragment menuDownloadDialog = new DownloadDialogFragment(CartManager.isTablet, true);
               menuDownloadDialog.setBackgroundColor(FragmentTabs.this.getResources().getColor(ResourceIds.ColorIds.dialog_background));
               menuDownloadDialog.show(FragmentTabs.this.getSupportFragmentManager(), "");
               break;
            }
            default:
               break;
         }
      }
   };

   /**
    * One listener serves the back button, search action and menu button bound in loadFeatureFlags,
    * and it picks the action by view id.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (v.getId() == ResourceIds.ViewIds.back_button_layout) {
            FragmentTabs.this.onBackPressed();
         } else if (v.getId() == ResourceIds.ViewIds.action_button) {
            AppLifecycleTracker.getInstance().onActionButtonClicked();
            FragmentManager manager = FragmentTabs.this.getSupportFragmentManager();
            new SearchDialog("", false).show(manager, "");
         } else if (v.getId() == ResourceIds.ViewIds.menu_button) {
            // The checked drawer row is cleared before opening, so the row the user last tapped
            // does not stay highlighted.
            FragmentTabs.this.drawerList.setItemChecked(FragmentTabs.this.drawerList.getCheckedItemPosition(), false);
            FragmentTabs.this.drawerLayout.openDrawer(FragmentTabs.this.drawerList);
         }
      }
   };

   /**
    * Given to LoginDialog, PromoCodeDialog and PromotionShareBookDialog. onLoggedIn resets every
    * part of the screen that depends on the account.
    */
   private LoginListener loginListener = new LoginListener() {
      @Override
      public void onLoggedIn(UserInfo userInfo, boolean finished) {
         // The token just issued at login is refreshed at once, and refreshToken writes the new
         // one to token.ob.
         FragmentTabs.this.refreshToken(ServiceRegistry.getInstance().getSession().getAccount().getToken());
         Toast.makeText(FragmentTabs.this.getApplicationContext(), "You now logged in.", Toast.LENGTH_LONG).show();
         UserDataManager.getInstance().refresh(FragmentTabs.this.spiceManager);
         FragmentTabs.this.drawerManager.showLoggedInMenu();
         // With the library on, the library tabs refresh and may be shown, and a first-time
         // library sync starts. Otherwise the default store tab is shown.
         if (FragmentTabs.libraryEnabled) {
            FragmentTabs.this.updateLibraryTabs(false, finished);
            FragmentTabs.this.initUserLibrarySync();
         } else {
            FragmentTabs.this.showDefaultTab();
         }
         // Crashlytics reports are now tied to the profile id. performLogout and onStart switch
         // them back to the device id for guests.
         Crashlytics.setUserIdentifier(ServiceRegistry.getInstance().getSession().getAccount().getProfile().getId());
         FragmentTabs.this.refreshMessageBadges();
         FragmentTabs.this.registerPushTags();
         EventBus.getInstance().post(new AppEvent(AppEvent.LOGGED_IN, null));
         // Reloads the download queue saved for the account that just logged in and starts
         // downloading it.
         FragmentTabs.this.syncDownloadQueue();
      }

      @Override
      public void onRegistered() {
         FragmentTabs.this.getTracker().trackRegistration();
      }

      @Override
      public void onLoggedInWith(String message) {
         FragmentTabs.this.getTracker().trackLogin(message);
      }

      @Override
      public void onSharePromotion(String promotionCode, BookPromotion bookPromotion) {
         FragmentTabs.this.shareBookPromotion(bookPromotion, promotionCode);
      }
   };

   /**
    * Re-posts itself every tokenCheckIntervalMillis, and each run starts a TokenValidator. A 401
    * logs the user out, asks for login and removes the pending re-post, so the chain stops.
    */
   public Runnable tokenCheckRunnable = new Runnable() {
      @Override
      public void run() {
         // The shared validator state is put back to Idle before each check so the new
         // TokenValidator starts fresh.
         TokenValidator.state = TokenValidator.State.Idle;
         new TokenValidator(FragmentTabs.this, FragmentTabs.this.spiceManager, new ValidationListener() {
            @Override
            public void onFailure(ServiceError e) {
               if (e.getStatusCode() == 401) {
                  FragmentTabs.this.performLogout(false);
                  FragmentTabs.this.showLoginDialog(false);
                  CartManager.isTokenChecked = false;
                  FragmentTabs.this.handler.removeCallbacks(FragmentTabs.this.tokenCheckRunnable);
               }
            }

            @Override
            public void onSuccess(TokenValidationResult result) {
               CartManager.isTokenChecked = true;
            }

            @Override
            public void onOffline() {
               CartManager.isTokenChecked = false;
            }
         }, false);
         // The next run is posted as soon as the validator has started, not when it answers.
         // onStop and onDestroy remove it.
         FragmentTabs.this.handler.postDelayed(FragmentTabs.this.tokenCheckRunnable, FragmentTabs.this.tokenCheckIntervalMillis);
      }
   };

   /**
    * Started in onStart and stopped in onStop, so requests made through it are meant for the
    * visible period of the activity.
    */
   private SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
   private final Handler mainHandler = new Handler();
   private Drawable placeholderDrawable = null;
   private int placeholderColor = 0xff666666;

   /**
    * Forwards drawable animation scheduling to mainHandler by absolute time. Invalidation is
    * ignored.
    */
   private Drawable.Callback drawableCallback = new Drawable.Callback() {
      @Override
      public void invalidateDrawable(Drawable drawable) {
      }

      @Override
      public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
         FragmentTabs.this.mainHandler.postAtTime(runnable, when);
      }

      @Override
      public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
         FragmentTabs.this.mainHandler.removeCallbacks(runnable);
      }
   };

   /**
    * The main callback handed to fragments, dialogs, the drawer and DialogManager. Each method
    * delegates to the matching activity method.
    */
   private TabNavigationListener tabListener = new TabNavigationListener() {
      @Override
      public void navigateTo(String text, String tabName) {
         FragmentTabs.this.navigateTo(text, tabName);
      }

      @Override
      public String getCurrentTabTag() {
         return FragmentTabs.this.getCurrentTabTag();
      }

      @Override
      public void logout() {
         FragmentTabs.this.performLogout(true);
      }

      @Override
      public void showLogin(boolean isRedeemForm) {
         FragmentTabs.this.showLoginDialog(isRedeemForm);
      }

      @Override
      public void refreshLibrary(boolean forceSync, boolean gotoLibrary) {
         FragmentTabs.this.updateLibraryTabs(forceSync, gotoLibrary);
      }

      @Override
      public void showQuickSettings(String message) {
         FragmentTabs.this.showQuickSettings(message);
      }

      // Same routing as in notificationListener: action 4 needs a non-null audio item, and every
      // other action goes through ItemNavigator.
      @Override
      public void openItem(int action, String params, String bookName, AudioBookInfo item) {
         // The item is only given for audio books
         if (action != 4) {
            ItemNavigator.open(params, null, 0, FragmentTabs.instance, FragmentTabs.this.spiceManager, action, false);
         } else if (item != null) {
            FragmentTabs.this.openAudioBook(params, bookName, item);
         }
      }

      // The drawer keeps the badge text, and refresh is needed after each set so the list redraws
      // with it.
      @Override
      public void setMessageCount(String titleId) {
         FragmentTabs.this.drawerManager.setMessageCount(titleId);
         FragmentTabs.this.drawerManager.refresh();
      }

      @Override
      public String getMessageCount() {
         return FragmentTabs.this.drawerManager.getMessageCount();
      }
   };

   /**
    * Given to FooterMenuController.setup in loadFeatureFlags when the footer is on. Each tap
    * selects a drawer entry, sets the title and navigates.
    */
   private FooterMenuController.FooterListener footerListener = new FooterMenuController.FooterListener() {
      @Override
      public void onFirstTabClick(View v) {
         // Guests get a toast and the login dialog in redeem form instead of the library.
         if (!ServiceRegistry.getInstance().getSession().isLoggedIn()) {
            Toast.makeText(FragmentTabs.this, "Please Login first.", Toast.LENGTH_SHORT).show();
            FragmentTabs.this.tabListener.showLogin(true);
         } else {
            FragmentTabs.this.drawerManager.selectMenu(99044);
            FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_my_library));
            FragmentTabs.this.tabListener.navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_library),
               FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_library));
         }
      }

      @Override
      public void onSecondTabClick(View v) {
         FragmentTabs.this.drawerManager.selectMenu(99023);
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_top_charts));
         FragmentTabs.this.tabListener.navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_top_charts),
            FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
      }

      @Override
      public void onTitleSelected(View v, String tag) {
         // The tag is matched against the first four FooterMenuController title strings, in order
         // books, magazines, newspapers, audio, and each branch passes subtab_book as the subtab.
         if (tag.equals(FragmentTabs.this.getString(FooterMenuController.titleStringIds[0]))) {
            FragmentTabs.this.drawerManager.selectMenu(99024);
            FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_books));
            DialogManager.getInstance().getTabListener()
               .navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_books),
               FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (tag.equals(FragmentTabs.this.getString(FooterMenuController.titleStringIds[1]))) {
            FragmentTabs.this.drawerManager.selectMenu(99025);
            FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_magazines));
            DialogManager.getInstance().getTabListener()
               .navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_magazines),
               FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (tag.equals(FragmentTabs.this.getString(FooterMenuController.titleStringIds[2]))) {
            FragmentTabs.this.drawerManager.selectMenu(99026);
            FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_newspapers));
            DialogManager.getInstance().getTabListener()
               .navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_newspapers),
               FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
         } else if (tag.equals(FragmentTabs.this.getString(FooterMenuController.titleStringIds[3]))) {
            FragmentTabs.this.drawerManager.selectMenu(99027);
            FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_audio));
            DialogManager.getInstance().getTabListener()
               .navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_audio),
               FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
         }
      }

      @Override
      public void onThirdTabClick(View v) {
         FragmentTabs.this.drawerManager.selectMenu(99022);
         FragmentTabs.setTitleText(FragmentTabs.this.getString(ResourceIds.StringIds.title_promotion));
         FragmentTabs.this.tabListener.navigateTo(FragmentTabs.this.getResources().getString(ResourceIds.StringIds.tab_promotion),
            FragmentTabs.this.getResources().getString(ResourceIds.StringIds.subtab_book));
      }

      @Override
      public void onFourthTabClick(View v) {
         // Opens the same search dialog as the toolbar action button, with an empty query.
         new SearchDialog("", false).show(FragmentTabs.this.getSupportFragmentManager(), "");
      }
   };

   /**
    * Reused for every deep link. parseQueryParams clears it and parseMoreParams fills it with the
    * parameters after the first one.
    */
   private List<QueryParam> queryParams = new ArrayList<QueryParam>();

   @Override
   public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      return super.registerReceiver(receiver, filter);
   }

   /**
    * Must run after loadFeatureFlags, because it reads the message flags, and before
    * setupDrawerTabs, which toggles drawer entries through drawerManager.
    */
   private void initDrawer() {
      drawerLayout = (DrawerLayout) findViewById(ResourceIds.ViewIds.drawer_layout);
      drawerList = (ListView) findViewById(ResourceIds.ViewIds.left_drawer);
      drawerLayout.setDrawerShadow(ResourceIds.DrawableIds.drawer_shadow, Gravity.START);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      drawerManager = new NavigationDrawerManager(this, this.getApplicationContext(), drawerLayout, drawerList, navigationListener, tabListener, this);
      drawerManager.setup();
      // Both badges start at "0" so the drawer shows a count before the first server response.
      if (userMessagesEnabled) {
         drawerManager.setNotificationCount("0");
      }
      if (appMessagesEnabled) {
         drawerManager.setMessageCount("0");
      }
      drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
         @Override
         public void onDrawerStateChanged(int drawerState) {
            // When the user starts dragging the drawer open, the checked row is cleared, the same
            // as the menu button does.
            if (drawerState == DrawerLayout.STATE_DRAGGING) {
               drawerList.setItemChecked(drawerList.getCheckedItemPosition(), false);
            }
         }

         @Override
         public void onDrawerSlide(View drawerView, float slideOffset) {
         }

         @Override
         public void onDrawerOpened(View drawerView) {
            // Every opening of the drawer refreshes the badges, which can send up to four message
            // and notification requests.
            refreshMessageBadges();
         }

         @Override
         public void onDrawerClosed(View drawerView) {
         }
      });
   }

   /**
    * Returns true when screen sizes cannot be loaded: the saved config.txt exists but fails
    * FileUtils.loadConfig, or it is absent and device detection fails. onCreate restarts the app
    * in that case.
    */
   private boolean screenConfigMissing() {
      File file = new File(PaymentMethods.getConfigDir(), "config.txt");
      if (file.exists()) {
         return !FileUtils.loadConfig(file);
      }
      return !detectDeviceConfig();
   }

   /**
    * Reads four integer keys from a JSON string resource into PaymentMethods and saves them. Any
    * exception gives false, even if some sizes were assigned before it was thrown.
    */
   private boolean loadScreenConfig(int resourceId) {
      String jsonStr = getResources().getString(resourceId);
      boolean value = false;
      try {
         JSONObject jsonObj = new JSONObject(jsonStr);
         // If a later key is missing, getInt throws after the earlier fields are set. For example,
         // with only the two vertical keys present, the portrait sizes change but the method
         // returns false and nothing is saved.
         PaymentMethods.portraitWidth = jsonObj.getInt("verti_screen_width");
         PaymentMethods.portraitHeight = jsonObj.getInt("verti_screen_height");
         PaymentMethods.landscapeWidth = jsonObj.getInt("hori_screen_width");
         PaymentMethods.landscapeHeight = jsonObj.getInt("hori_screen_height");
         FileUtils.saveConfig();
         value = true;
      } catch (Exception e) {
      }
      return value;
   }

   /**
    * Matches the lowercased Build.MODEL against known models to choose a screen-size resource, and
    * any other model uses config_default. The result is false only when the chosen JSON fails to
    * load.
    */
   private boolean detectDeviceConfig() {
      boolean ret = false;
      String model = Build.MODEL.toLowerCase();
      if (model != null) {
         if (model.equals("gt-n7100")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_n7100);
         } else if (model.equals("galaxy nexus")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_galaxy_nexus);
         } else if (model.equals("gt-i9200")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_i9200);
         } else if (model.equals("gt-n5100")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_n5100);
         } else if (model.equals("gt-p5100")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_p5100);
         } else if (model.equals("gt-p5200")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_p5200);
         } else if (model.equals("me370t")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_me370t);
         } else if (model.equals("gt-i9100")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_i9100);
         } else if (model.equals("gt-i9100")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_i9100_alt);
         } else if (model.equals("gt-i9500")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_i9500);
         } else if (model.equals("gt-n7000")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_gt_n7000);
         } else if (model.equals("sm-g900f")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_sm_g900f);
         } else if (model.equals("sm-n900")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_sm_n900);
         } else if (model.equals("xt910")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_xt910);
         } else if (model.equals("a1-380")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_a1_380);
         } else if (model.equals("x9006")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_x9006);
         } else if (model.equals("nexus 5")) {
            ret = loadScreenConfig(ResourceIds.StringIds.config_nexus_5);
         } else {
            ret = loadScreenConfig(ResourceIds.StringIds.config_default);
         }
      }
      return ret;
   }

   /**
    * Counts up the delay before the next interstitial: the stored dayShow goes 0 to 3, 3 to 5, 5
    * to 7, and then stays at 7. boostTime is set to today plus that many days.
    */
   private void updateBoostDays(Date todayDate) {
      int stampDay = 3;
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      int numberDay = sp.getInt("dayShow", 0);
      // First display: dayShow is 0, so 3 is stored and stampDay stays 3. With today as day D,
      // boostTime becomes D+3, and the next display gives D+5.
      if (numberDay == 0) {
         sp.edit().putInt("dayShow", 3).commit();
      } else if (numberDay == 3) {
         sp.edit().putInt("dayShow", 5).commit();
         stampDay = 5;
      } else if (numberDay == 5) {
         sp.edit().putInt("dayShow", 7).commit();
         stampDay = 7;
      } else {
         stampDay = 7;
      }
      // The formatted date is what showBoostInterstitial parses on later starts, so it must use
      // the same CommonUtils.DATE_FORMAT.
      String boostDateText = CommonUtils.formatDatePlusDays(CommonUtils.DATE_FORMAT, todayDate, stampDay);
      sp.edit().putString("boostTime", boostDateText).commit();
      Log.d("boost", "stamp success: " + boostDateText + "\nNumber day: " + stampDay);
   }

   /**
    * Shows an interstitial once the stored boostTime has passed. The delegate advances the
    * schedule only on a real display, so load failures are retried on the next onStart.
    */
   private void showBoostInterstitial() {
      // When nothing is stored, a fixed fallback timestamp string is parsed instead of a saved
      // one.
      String lastLog = getPreferences(MODE_PRIVATE).getString("boostTime", "24/10/2014 03:52:04");
      final Date todayDate = Calendar.getInstance().getTime();
      if (CommonUtils.hasPassed(CommonUtils.parseDate(CommonUtils.DATE_FORMAT, lastLog), todayDate)) {
         Log.d("boost", "current date: " + todayDate.toString());
         Chartboost.showInterstitial("Default");
         // The delegate is installed after showInterstitial returns, so it depends on the display
         // callback arriving later.
         Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
               super.didFailToLoadInterstitial(location, error);
               Log.d("boost", "Fail to show: " + error.toString());
            }

            @Override
            public void didDisplayInterstitial(String location) {
               super.didDisplayInterstitial(location);
               Log.d("boost", "Display success");
               FragmentTabs.this.updateBoostDays(todayDate);
            }
         });
      }
   }

   /**
    * Must run before setContentView and before any Facebook login. onActivityResult passes results
    * to callbackManager, and a successful login goes to the open LoginDialog if there is one.
    */
   private void initFacebook() {
      FacebookSdk.sdkInitialize(getApplicationContext());
      callbackManager = CallbackManager.Factory.create();
      LoginManager.getInstance().registerCallback(callbackManager,
         new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
               // loginDialog is the last dialog made by showLoginDialog, and nothing happens if
               // none has been created. Cancel and error are ignored.
               if (FragmentTabs.this.loginDialog != null) {
                  FragmentTabs.this.loginDialog.onFacebookLogin(loginResult);
               }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
         });
   }

   /**
    * Startup order matters. Facebook and EventBus come first, then the screen-config check, which
    * may restart the app, then the services. Feature flags and views come before the drawer and
    * tabs, and the login state picks the first tab.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initFacebook();
      setContentView(ResourceIds.LayoutIds.activity_fragment_tabs);
      instance = this;
      EventBus.getInstance().addObserver(this);
      if (PaymentMethods.chartboostEnabled) {
         Chartboost.startWithAppId(this, PaymentMethods.chartboostAppId, PaymentMethods.chartboostAppSignature);
         Chartboost.onCreate(this);
      }
      UsageSession.start(this);
      PlaceholderUtils.init(this);
      // portraitWidth stays 0 until a config has loaded. If no config can be found or detected,
      // restartApplication kills the process and none of the setup below runs.
      if ((PaymentMethods.portraitWidth == 0) && screenConfigMissing()) {
         restartApplication();
      } else {
         if (!CartManager.isDebugBuild(instance)) {
            Crashlytics.start(this);
            Log.i("crashlyticsssss", "onStart");
         }
         initStorageManager();
         StringUtils.init(getApplicationContext());
         headsetReceiver = new HeadSetReceiver();
         callReceiver = new CallReceiver();
         // An intent that only brought an existing task to the front is passed to the base back
         // handling, skipping the service, drawer and tab setup.
         if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onBackPressed();
         } else {
            ObServiceContext.getInstance().createInstance(this);
            UserDataManager.getInstance().init(this);
            DialogManager.getInstance().init(this, tabListener);
            DialogManager.getInstance().setStoreActionListener(actionListener);

            if (!PaymentMethods.newRelicToken.isEmpty()) {
               NewRelic.withApplicationToken(PaymentMethods.newRelicToken).start(getApplication());
            }

            if (PaymentMethods.helpshiftEnabled) {
               try {
                  Helpshift.install(getApplication(), PaymentMethods.helpshiftApiKey, PaymentMethods.helpshiftDomain, PaymentMethods.helpshiftAppId);
               } catch (com.helpshift.exceptions.InstallException e) {
                  Log.w("Helpshift", e);
               }
            }

            // Phones are locked to portrait, and both CartManager and AppConfig get the tablet
            // flag that later dialogs and layouts read.
            if (isTabletDevice(this)) {
               CartManager.isTablet = AppConfig.isTablet = true;
            } else {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               CartManager.isTablet = AppConfig.isTablet = false;
            }

            // loadFeatureFlags creates tabPager and binds the views, initDrawer needs the flags,
            // and setupDrawerTabs needs both the drawer and the pager.
            loadFeatureFlags();
            initDrawer();
            setupDrawerTabs();
            showActionButton();
            // After a promo has been applied, the screen opens as a guest. The flag is cleared so
            // this happens once, and the login dialog opens keeping the promo.
            if (CartManager.isPromoApplied) {
               drawerManager.showLoggedOutMenu();
               CartManager.isPromoApplied = false;
               showDefaultTab();
               showLoginDialog(true);
            } else {
               if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
                  drawerManager.showLoggedInMenu();
                  if (libraryEnabled) {
                     navigateTo(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_library));
                  } else {
                     showDefaultTab();
                  }
                  UserDataManager.getInstance().refresh(spiceManager);
               } else {
                  drawerManager.showLoggedOutMenu();
                  showDefaultTab();
               }
               // Deep-link and notification extras are handled only on this path, after a first
               // tab has been shown under them.
               handleIntentData(getIntent());
               if (autoDownloadOnLaunch) {
                  StorageManager.LibraryHelper.scheduleSync(instance);
               }
            }
         }
      }
   }

   /**
    * Each part of the chain is checked for null, so a null intent, data or scheme simply gives
    * false.
    */
   private boolean isSchemeIntent(String schemeStr, Intent intent) {
      return intent != null && intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals(schemeStr);
   }

   /**
    * Scheme links are tracked through parseQueryParams and then opened with ItemNavigator. Other
    * intents with extras are checked for the auto-download notification flag.
    */
   private void handleIntentData(Intent intent) {
      String scheme = instance.getResources().getString(ResourceIds.StringIds.app_scheme);
      if (isSchemeIntent(scheme, intent)) {
         Uri intentUri = intent.getData();
         parseQueryParams(intentUri.toString());
         String host = intentUri.getHost();
         List<String> params = intentUri.getPathSegments();
         if (host != null && host.equals("u")) {
            if (params != null && params.size() > 1) {
               ItemNavigator.open(intentUri.toString(), null, 0, instance, spiceManager, 0, false);
            }
         } else {
            ItemNavigator.open(intentUri.toString(), null, 0, instance, spiceManager, 0, false);
         }
      } else if (intent != null && intent.getExtras() != null) {
         DebugLog.log("handleIntentData", intent.toString());
         // When the app was opened from the auto-download notification, the grouped libraries and
         // the current user id go to a new AutoDownloader.
         if (intent.getExtras().getBoolean("key_open_app_from_autodownload_notification")) {
            StorageManager.LibraryHelper.groupLibraries(instance);
            new AutoDownloader().start(instance, StorageManager.LibraryHelper.groupLibraries(this.getApplicationContext()),
               ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
         }
      }
   }

   /**
    * Fetches a book promotion and shows it in PromotionShareBookDialog. A null or empty code does
    * nothing, and a visible earlier share dialog is dismissed first.
    */
   private void showPromotionShareDialog(final String code, final boolean isRedeemPromotion) {
      if (code != null && !code.isEmpty()) {
         if (promotionShareDialog != null && promotionShareDialog.isVisible()) {
            UiUtils.dismissDialog(this, promotionShareDialog.getDialog());
         }
         final ProgressDialog2 dialog = new ProgressDialog2(this);
         // Guests send user id 0, but the access token is still read from the session's account
         // object.
         int userId = ServiceRegistry.getInstance().getSession().isLoggedIn()
            ? ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId() : 0;
         // The code must be numeric: Integer.valueOf throws NumberFormatException on other text
         // before the loading dialog appears or any request is sent.
         com.octo.android.robospice.request.SpiceRequest request = ServiceRegistry.getInstance().getApiClient().promotions()
            .requestBookPromotion(PaymentMethods.appCode, userId, ServiceRegistry.getInstance().getSession().getAccount().getToken().getAccessToken(),
            Integer.valueOf(code).intValue());
         dialog.showLoading(false, getResources().getString(ResourceIds.StringIds.msg_loading));
         spiceManager.execute(request,
            new ServiceCallback<PromotionResponse>() {
               @Override
               public void onFailure(ServiceError e) {
                  dialog.dismissLoading();
                  Log.i("MelnevexGCM", e.toString());
               }

               @Override
               public void onSuccess(PromotionResponse response) {
                  dialog.dismissLoading();
                  // The new dialog is kept in the field, so shareBookPromotion can dismiss it and
                  // a later call can close it if it is still visible.
                  FragmentTabs.this.promotionShareDialog = new PromotionShareBookDialog(response.getData(), code, FragmentTabs.this,
                     FragmentTabs.this.loginListener, isRedeemPromotion);
                  FragmentTabs.this.promotionShareDialog.show(FragmentTabs.this.getSupportFragmentManager(),
                     "PROMOTIONSHAREBOOKDIALOG__DIALOG_FRAGMENT_TAG");
               }
            }
         );
      }
   }

   /**
    * Redeems a code after a successful promotion share. The gift code sent is "1.0;" + calling
    * code + ";" + code, so ("", "1234") gives "1.0;;1234".
    */
   private void redeemPromotionCode(String countryCallingCode, String promotionCode, String description) {
      final ProgressDialog2 dialog = new ProgressDialog2(this);
      // A null calling code is treated as empty, so the gift code always has its three fields.
      if (countryCallingCode == null) countryCallingCode = "";
      if (promotionCode != null && !promotionCode.isEmpty()) {
         String gccode = "1.0;" + countryCallingCode + ";" + promotionCode;
         ApiRequest<RedeemInfo> request = AppContext.getInstance().getAccountService().redeem(gccode, "", description);
         request.setCallback(new ApiCallback<RedeemInfo>() {
            @Override
            public void onResult(Response<RedeemInfo> response) {
               dialog.dismissLoading();
               // Two checks are needed: response.isSuccess covers the call itself, and
               // RedeemInfo.isSuccess covers the redemption. Each failure shows its own message.
               if (response.isSuccess()) {
                  RedeemInfo result = response.getData();
                  if (result.isSuccess()) {
                     DialogManager.getInstance().getTabListener().refreshLibrary(false, true);
                     final Resources resources = FragmentTabs.instance.getResources();
                     AlertDialogs.show(FragmentTabs.instance, true, resources.getString(ResourceIds.StringIds.redeem_success_title), result.getMessage(),
                        resources.getString(ResourceIds.StringIds.button_view_library), resources.getString(ResourceIds.StringIds.button_close), true, true,
                        new AlertDialogs.PrimaryListener() {
                           @Override
                           public void onClick() {
                              DialogManager.getInstance().getTabListener()
                                 .navigateTo(resources.getString(ResourceIds.StringIds.tab_library), resources.getString(ResourceIds.StringIds.subtab_library));
                           }
                        },
                        null
                     );
                     // Set after a successful redemption, alongside the library refresh and the
                     // dialog offering to view the library.
                     CartManager.isCheckoutPending = true;
                  } else {
                     Toast.makeText(FragmentTabs.this, result.getMessage(), Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(FragmentTabs.this, response.getErrorMessage(), Toast.LENGTH_LONG).show();
               }
            }
         });
         request.execute(this);
         // The toast shows right after the request is handed to execute, before any answer.
         Toast.makeText(this, "Sending...", Toast.LENGTH_SHORT).show();
      } else {
         Toast.makeText(this, "Invalid promotionCode", Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Closes the share dialog, posts the promotion to Facebook and, only if sharing succeeds,
    * redeems the code with an empty calling code. A cancelled share does nothing.
    */
   private void shareBookPromotion(final BookPromotion promotion, final String code) {
      UiUtils.dismissDialog(this, promotionShareDialog.getDialog());
      PromotionFacebookShareInfo promotionShareInfo = new PromotionFacebookShareInfo(promotion);
      new ObFacebookShareHandler(this, 999)
         .share(promotionShareInfo.getName(), promotionShareInfo.getDescription(), promotionShareInfo.getPictureURL(),
         Uri.parse(promotionShareInfo.getShareLink()), new FacebookCallback<Sharer.Result>() {
         @Override
         public void onSuccess(Sharer.Result result) {
            FragmentTabs.this.redeemPromotionCode("", code, "Redeem");
         }

         @Override
         public void onCancel() {
         }

         @Override
         public void onError(FacebookException error) {
            Toast.makeText(FragmentTabs.this, FragmentTabs.this.getResources().getString(ResourceIds.StringIds.share_failed_message), Toast.LENGTH_LONG).show();
         }
      });
   }

   /**
    * setIntent keeps getIntent current, which restartApplication reads to carry a scheme link into
    * the restart.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
      handleIntentData(intent);
   }

   /**
    * Tags the Parse installation with device id, app code and user id, using "0" for guests. It
    * runs only when both Parse keys are non-empty, and the save result is only logged.
    */
   private void registerPushTags() {
      if ((PaymentMethods.parseAppId != null && !PaymentMethods.parseAppId.isEmpty())
         && (PaymentMethods.parseClientKey != null && !PaymentMethods.parseClientKey.isEmpty())) {
         String code = PaymentMethods.deviceId;
         ParseInstallation.getCurrentInstallation().put("deviceId", code);
         ParseInstallation.getCurrentInstallation().put("appCode", PaymentMethods.appCode);
         if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
            ParseInstallation.getCurrentInstallation().put("userId", String.valueOf(ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId()));
            Log.d("gcm", "user id : " + String.valueOf(ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId()));
         } else {
            Log.d("gcm", "signout ueser");
            ParseInstallation.getCurrentInstallation().put("userId", "0");
         }
         Log.d("gcm", "device id : " + code);
         ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
               if (ex == null) {
                  Log.d("gcm", "save parse complete");
               } else {
                  Log.d("gcm", "save parse fail ");
               }
            }
         });
      }
   }

   /**
    * Refreshes both drawer badges. Under userMessagesEnabled it counts new messages after the head
    * of each cached list and checks for a new-message dialog. Under appMessagesEnabled it loads
    * notifications for logged-in users.
    */
   private void refreshMessageBadges() {
      if (userMessagesEnabled) {
         List<MessageInfo> savedMessages = loadSavedMessages(true);
         // The id of the first cached message is sent as the starting point. With an empty cache
         // no count request goes out, so that badge keeps its previous value.
         if (savedMessages.size() > 0) {
            fetchNewMessageCount(savedMessages.get(0).getId());
         }
         fetchLatestMessages();

         if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
            List<MessageInfo> savedUserMessages = loadSavedMessages(false);
            if (savedUserMessages.size() > 0) {
               fetchUserNewMessageCount(savedUserMessages.get(0).getId());
            }
         }
      }
      if (appMessagesEnabled && ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         fetchNotifications(messageType, messageId, 25);
      }
   }

   /**
    * Asks for one message of type "n" after the head of each cached list and opens MessageDialog
    * when the server returns any. The user-message check also needs a validated token and no
    * dialog already shown.
    */
   private void fetchLatestMessages() {
      List<MessageInfo> savedMessages = loadSavedMessages(true);
      List<MessageInfo> savedUserMessages = loadSavedMessages(false);
      if (savedMessages.size() > 0) {
         String nextMessageId = "" + savedMessages.get(0).getId();
         com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance()
            .requestMessageInfo(PaymentMethods.appCode, nextMessageId, "n", 1, true);
         spiceManager.execute(request, new RequestListener<GetMessageCore>() {
            @Override
            public void onRequestSuccess(GetMessageCore core) {
               FragmentTabs.this.showNewMessageDialog(core);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
         });
      }
      if (ServiceRegistry.getInstance().getSession().isLoggedIn() && !messageDialogShown && savedUserMessages.size() > 0) {
         String nextMessageId = "" + savedUserMessages.get(0).getId();
         if (CartManager.isTokenChecked) {
            String adminToken = ServiceRegistry.getInstance().getSession().getAccount().getToken().getAccessToken();
            com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance()
               .requestUserMessageInfo(PaymentMethods.appCode, adminToken, nextMessageId, "n", 1, true);
            spiceManager.execute(request, new RequestListener<GetMessageCore>() {
               @Override
               public void onRequestSuccess(GetMessageCore core) {
                  FragmentTabs.this.showNewMessageDialog(core);
               }

               @Override
               public void onRequestFailure(SpiceException e) {
               }
            });
         }
      }
   }

   /**
    * The flag is set after the dialog is shown, so at most one dialog opens even when the system
    * and user requests both return messages.
    */
   private void showNewMessageDialog(GetMessageCore core) {
      if (core.getData().getList().size() > 0 && !messageDialogShown) {
         new MessageDialog(true, tabListener, spiceManager, this).show(getSupportFragmentManager(), "");
         messageDialogShown = true;
      }
   }

   /**
    * Needs a validated token. On success, read flags from the cached notifications are copied onto
    * the fresh list by id, and the result is saved and counted for the badge. On failure the
    * cached list is counted instead.
    */
   private void fetchNotifications(String messageType, String messageId, int pageSize) {
      if (CartManager.isTokenChecked) {
         String adminToken = ServiceRegistry.getInstance().getSession().getAccount().getToken().getAccessToken();
         com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance()
            .requestGetUserNotificationInfo(PaymentMethods.appCode, adminToken, messageType, messageId, pageSize,
            ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
         spiceManager.execute(request, new RequestListener<GetNotificationsCore>() {
            @Override
            public void onRequestSuccess(GetNotificationsCore core) {
               if (core.getData() == null) {
                  Toast.makeText(FragmentTabs.this, "data is null", Toast.LENGTH_SHORT).show();
               } else {
                  List<NotificationsInfo> notifyList = new ArrayList<NotificationsInfo>();
                  ListNotificationInfo listNotificationInfo = new ListNotificationInfo();
                  notifyList = core.getData().getList();
                  listNotificationInfo = core.getData();
                  SharedPreferences prefs = CommonUtils.getUserPreferences(FragmentTabs.this,
                     ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
                  List<NotificationsInfo> savedMessages = FragmentTabs.this.loadOfflineNotifications();
                  // keep the read state of notifications that were already stored
                  for (NotificationsInfo notifyItem : notifyList) {
                     for (NotificationsInfo savedMsgItem : savedMessages) {
                        if (savedMsgItem.getId() == notifyItem.getId()) {
                           notifyItem.setRead(savedMsgItem.isRead());
                        }
                     }
                  }
                  listNotificationInfo.setList(notifyList);
                  String jsonString = new Gson().toJson(notifyList);
                  Log.d("database", "save notification home");
                  // The merged list replaces the cache, so notifications no longer returned by the
                  // server lose their saved read state.
                  prefs.edit().putString("key_offline_notification", jsonString).commit();
                  int unreadCount = FragmentTabs.this.countUnreadNotifications(notifyList);
                  FragmentTabs.this.drawerManager.setNotificationCount(String.valueOf(unreadCount));
                  FragmentTabs.this.drawerManager.refresh();
                  FragmentTabs.this.lastNotificationInfo = listNotificationInfo;
               }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
               List<NotificationsInfo> savedMessages = FragmentTabs.this.loadOfflineNotifications();
               int unreadCount = FragmentTabs.this.countUnreadNotifications(savedMessages);
               FragmentTabs.this.drawerManager.setNotificationCount(String.valueOf(unreadCount));
               FragmentTabs.this.drawerManager.refresh();
            }
         });
      }
   }

   /**
    * A null list counts as 0, so callers can pass a possibly missing cache.
    */
   private int countUnreadNotifications(List<NotificationsInfo> notificationInfos) {
      int unreadCount = 0;
      if (notificationInfos != null) {
         for (NotificationsInfo messageInfo : notificationInfos) {
            if (!messageInfo.isRead()) {
               unreadCount++;
            }
         }
      }
      return unreadCount;
   }

   /**
    * Reads the notification cache from the current user's preferences. An empty string or JSON
    * that fails to parse gives an empty list.
    */
   private List<NotificationsInfo> loadOfflineNotifications() {
      SharedPreferences prefs = CommonUtils.getUserPreferences(this, ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
      String jsonString = prefs.getString("key_offline_notification", "");
      List<NotificationsInfo> savedMessages = new ArrayList<NotificationsInfo>();
      if (!jsonString.isEmpty()) {
         Gson gson = new Gson();
         Type type = new TypeToken<List<NotificationsInfo>>() {}.getType();
         try {
            savedMessages = gson.fromJson(jsonString, type);
         } catch (Exception ex) {
            savedMessages = new ArrayList<NotificationsInfo>();
         }
         Log.d("database", "get data from SharedPreferences in home");
      }
      return savedMessages;
   }

   /**
    * true reads key_app_message from app preferences, and false reads key_user_message from the
    * current user's preferences. The shared prefs field is overwritten as a side effect.
    */
   private List<MessageInfo> loadSavedMessages(boolean isSystemMessage) {
      prefs = CommonUtils.getAppPreferences(this);
      String key = "key_app_message";
      if (!isSystemMessage) {
         prefs = CommonUtils.getUserPreferences(this, ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
         key = "key_user_message";
      }
      String jsonString = prefs.getString(key, "");
      List<MessageInfo> savedMessages = new ArrayList<MessageInfo>();
      if (!jsonString.isEmpty()) {
         Gson gson = new Gson();
         Type type = new TypeToken<List<MessageInfo>>() {}.getType();
         try {
            savedMessages = gson.fromJson(jsonString, type);
         } catch (Exception ex) {
            savedMessages = new ArrayList<MessageInfo>();
         }
         Log.d("database", "get message from SharedPreferences");
      }
      return savedMessages;
   }

   /**
    * Sums the server's new app-message count, the last user count and the cached unread app
    * messages, and adds cached unread user messages when logged in. Example as guest: server 3,
    * user count 0, cached 2, giving a badge of 5.
    */
   private void fetchNewMessageCount(int messageId) {
      System.out.println("adsad");
      com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance()
         .requestCountNewMessage(PaymentMethods.appCode, "" + messageId);
      spiceManager.execute(request, new RequestListener<GetCountNewMessageCore>() {
         @Override
         public void onRequestSuccess(GetCountNewMessageCore core) {
            DebugLog.log("message", "service1");
            FragmentTabs.this.appMessageLoaded = true;
            FragmentTabs.this.appUnreadCount = 0;
            FragmentTabs.this.appUnreadCount = core.getData().getValue();
            int appMessageCount = FragmentTabs.this.countAppUnreadMessages();
            int newMessageCount = FragmentTabs.this.appUnreadCount + FragmentTabs.this.userUnreadCount + appMessageCount;
            // Logged in, the cached user unread count is added too. updateMessageBadge still
            // ignores this sum until a user count has arrived.
            int unreadMessageCount = ServiceRegistry.getInstance().getSession().isLoggedIn()
               ? FragmentTabs.this.countUserUnreadMessages() + (appMessageCount + (FragmentTabs.this.appUnreadCount + FragmentTabs.this.userUnreadCount))
               : newMessageCount;
            FragmentTabs.this.updateMessageBadge(unreadMessageCount);
            FragmentTabs.this.drawerManager.refresh();
         }

         @Override
         public void onRequestFailure(SpiceException e) {
         }
      });
   }

   /**
    * Needs a validated token. The sum always includes both cached unread counts and both server
    * counts, and it is the value that updateMessageBadge publishes for logged-in users.
    */
   private void fetchUserNewMessageCount(int messageId) {
      if (CartManager.isTokenChecked) {
         String adminToken = ServiceRegistry.getInstance().getSession().getAccount().getToken().getAccessToken();
         com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance()
            .requestUserCountNewMessage(PaymentMethods.appCode, adminToken, "" + messageId,
            ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
         spiceManager.execute(request, new RequestListener<GetCountNewMessageCore>() {
            @Override
            public void onRequestSuccess(GetCountNewMessageCore core) {
               DebugLog.log("message", "service2");
               FragmentTabs.this.userMessageLoaded = true;
               FragmentTabs.this.userUnreadCount = 0;
               FragmentTabs.this.userUnreadCount = core.getData().getValue();
               int userMessageCount = FragmentTabs.this.countUserUnreadMessages();
               int appMessageCount = FragmentTabs.this.countAppUnreadMessages();
               int unreadMessageCount = userMessageCount + (FragmentTabs.this.appUnreadCount + FragmentTabs.this.userUnreadCount) + appMessageCount;
               DebugLog.log("message", FragmentTabs.this.appUnreadCount + "+" + FragmentTabs.this.userUnreadCount);
               FragmentTabs.this.updateMessageBadge(unreadMessageCount);
               FragmentTabs.this.drawerManager.refresh();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
         });
      }
   }

   /**
    * Logged-in users see a badge only from the user-count response, guests only from the app-count
    * one. Both flags are reset after publishing, so each update needs a fresh response.
    */
   private void updateMessageBadge(int unreadMessageCount) {
      if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         // For example, if the app count arrives first for a logged-in user, userMessageLoaded is
         // false and nothing is set. When the user count arrives, its sum, which already holds the
         // newer appUnreadCount, is published.
         if (userMessageLoaded) {
            drawerManager.setMessageCount("" + unreadMessageCount);
            userMessageLoaded = false;
            appMessageLoaded = false;
         }
      } else if (appMessageLoaded) {
         drawerManager.setMessageCount("" + unreadMessageCount);
         userMessageLoaded = false;
         appMessageLoaded = false;
      }
   }

   /**
    * Counts unread entries in the cached user message list, looking only at its first 25 entries.
    * An empty cache gives 0.
    */
   private int countUserUnreadMessages() {
      int index = 0;
      prefs = CommonUtils.getAppPreferences(this);
      prefs = CommonUtils.getUserPreferences(this, ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId());
      String jsonString = prefs.getString("key_user_message", "");
      List<MessageInfo> savedMessages = new ArrayList<MessageInfo>();
      if (!jsonString.isEmpty()) {
         savedMessages = new Gson().fromJson(jsonString, new TypeToken<List<MessageInfo>>() {}.getType());
         Log.d("database", "get user message from SharedPreferences in home");
      }
      if (savedMessages.size() > 0) {
         int unreadCount = 0;
         // only the newest 25 messages are counted
         for (MessageInfo messageItem : savedMessages) {
            // For example, with 30 cached messages and the first 25 all unread, the loop returns
            // 25 at the 26th entry and never reads the last five.
            if (index >= 25) {
               return unreadCount;
            }
            if (!messageItem.isRead()) {
               unreadCount++;
            }
            index++;
         }
         return unreadCount;
      }
      return 0;
   }

   /**
    * Same first-25 count over the cached app messages. A parse error leaves the empty list, so the
    * result is 0.
    */
   private int countAppUnreadMessages() {
      int unreadCount = 0;
      String jsonString = CommonUtils.getAppPreferences(this).getString("key_app_message", "");
      List<MessageInfo> savedMessages = new ArrayList<MessageInfo>();
      if (!jsonString.isEmpty()) {
         Gson gson = new Gson();
         Type type = new TypeToken<List<MessageInfo>>() {}.getType();
         try {
            savedMessages = gson.fromJson(jsonString, type);
         } catch (Exception ex) {
         }
         Log.d("database", "get app message from SharedPreferences in home");
      }
      if (savedMessages.size() > 0) {
         int i = 0;
         // only the newest 25 messages are counted
         for (MessageInfo messageItem : savedMessages) {
            if (i >= 25) {
               return unreadCount;
            }
            if (!messageItem.isRead()) {
               unreadCount++;
            }
            i++;
         }
         return unreadCount;
      }
      return unreadCount;
   }

   /**
    * Reads every feature switch from boolean resources, then starts TaskQueue, creates tabPager
    * and binds the static toolbar views. It must follow setContentView and come before initDrawer.
    */
   private void loadFeatureFlags() {
      featureTabEnabled = bookEnabled = hasBookTab = getResources().getBoolean(ResourceIds.BoolIds.feature_tab_enabled);
      magazineTabEnabled = magazineEnabled = hasMagazineTab = getResources().getBoolean(ResourceIds.BoolIds.magazine_tab_enabled);
      newspaperTabEnabled = newspaperEnabled = hasNewspaperTab = getResources().getBoolean(ResourceIds.BoolIds.newspaper_tab_enabled);
      categoryTabEnabled = audioEnabled = hasAudioTab = getResources().getBoolean(ResourceIds.BoolIds.category_tab_enabled);
      chartsTabEnabled = getResources().getBoolean(ResourceIds.BoolIds.charts_tab_enabled);
      categoriesEnabled = getResources().getBoolean(ResourceIds.BoolIds.categories_enabled);
      browseEnabled = getResources().getBoolean(ResourceIds.BoolIds.browse_enabled);
      libraryEnabled = libraryTabAdded = isLibraryTab = getResources().getBoolean(ResourceIds.BoolIds.library_enabled);
      offlineEnabled = getResources().getBoolean(ResourceIds.BoolIds.offline_enabled);
      promotionEnabled = getResources().getBoolean(ResourceIds.BoolIds.promotion_enabled);
      seriesEnabled = getResources().getBoolean(ResourceIds.BoolIds.series_enabled);
      storeEnabled = getResources().getBoolean(ResourceIds.BoolIds.store_enabled);
      promoEnabled = getResources().getBoolean(ResourceIds.BoolIds.promo_enabled);
      sharingEnabled = getResources().getBoolean(ResourceIds.BoolIds.sharing_enabled);
      helpEnabled = getResources().getBoolean(ResourceIds.BoolIds.help_enabled);
      newsEnabled = getResources().getBoolean(ResourceIds.BoolIds.news_enabled);
      sidebarEnabled = getResources().getBoolean(ResourceIds.BoolIds.sidebar_enabled);
      walletEnabled = getResources().getBoolean(ResourceIds.BoolIds.wallet_enabled);
      purchaseEnabled = getResources().getBoolean(ResourceIds.BoolIds.purchase_enabled);
      transactionsEnabled = getResources().getBoolean(ResourceIds.BoolIds.transactions_enabled);
      smartPayEnabled = getResources().getBoolean(ResourceIds.BoolIds.smart_pay_enabled);
      userMessagesEnabled = getResources().getBoolean(ResourceIds.BoolIds.user_messages_enabled);
      appMessagesEnabled = getResources().getBoolean(ResourceIds.BoolIds.app_messages_enabled);
      voucherEnabled = getResources().getBoolean(ResourceIds.BoolIds.voucher_enabled);
      notificationEnabled = getResources().getBoolean(ResourceIds.BoolIds.notification_enabled);
      profileEnabled = getResources().getBoolean(ResourceIds.BoolIds.profile_enabled);
      messagesEnabled = getResources().getBoolean(ResourceIds.BoolIds.messages_enabled);
      extraTabEnabled = getResources().getBoolean(ResourceIds.BoolIds.extra_tab_enabled);
      footerMenuEnabled = getResources().getBoolean(ResourceIds.BoolIds.footer_menu_enabled);
      TaskQueue.getInstance().init(this, handler);
      tabPager = new FragmentTabManager(this, ResourceIds.ViewIds.tab_content, tabListener);
      navButtonLeft = (LinearLayout) findViewById(ResourceIds.ViewIds.back_button_layout);
      actionButton = (ImageView) findViewById(ResourceIds.ViewIds.action_button);
      navButtonRight = (ImageView) findViewById(ResourceIds.ViewIds.menu_button);
      subtitleView = (TextView) findViewById(ResourceIds.ViewIds.subtitle_text);
      titleView = (TextView) findViewById(ResourceIds.ViewIds.title_text);
      bottomBar = (LinearLayout) findViewById(ResourceIds.ViewIds.bottom_bar);
      downloadBadgeLayout = (RelativeLayout) findViewById(ResourceIds.ViewIds.download_badge_layout);
      downloadButton = (ImageButton) findViewById(ResourceIds.ViewIds.download_button);
      downloadCountView = (TextView) findViewById(ResourceIds.ViewIds.download_count_text);
      trackingButton = (ImageButton) findViewById(ResourceIds.ViewIds.tracking_button);
      contentContainer = (ViewGroup) findViewById(ResourceIds.ViewIds.footer_container);
      // With the footer on, FooterMenuController takes the footer container and footerListener.
      // Otherwise the footer is hidden.
      if (footerMenuEnabled) {
         setFooterVisible(true);
         footerMenu().setup(contentContainer, footerListener);
      } else {
         setFooterVisible(false);
      }
      // On tablets the bottom bar starts visible. setTitle and refreshTitle show and hide it later
      // along with the title.
      if (CartManager.isTablet) {
         bottomBar.setVisibility(View.VISIBLE);
      }
      navButtonRight.setOnClickListener(clickListener);
      navButtonLeft.setOnClickListener(clickListener);
      actionButton.setOnClickListener(clickListener);
      setupDebugButton();
      setupToolbarActions();
   }

   /**
    * The debug button shows only in debug builds and opens the settings screen. Release builds
    * hide it.
    */
   private void setupDebugButton() {
      TextView debugButton = (TextView) findViewById(ResourceIds.ViewIds.debug_button);
      if (CartManager.isDebugBuild(instance)) {
         debugButton.setVisibility(View.VISIBLE);
         debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               FragmentTabs.this.openSettings();
               UiUtils.showToast(FragmentTabs.instance, "DEBUG is the \"non-crashlytics\" version ", Toast.LENGTH_LONG);
            }
         });
      } else {
         debugButton.setVisibility(View.GONE);
      }
   }

   /**
    * Tablets center the title. The download badge starts at queued plus held items and is kept
    * current by a DownloadManager queue listener.
    */
   private void setupToolbarActions() {
      if (isTabletDevice(instance)) {
         Toolbar.LayoutParams titleParam = (Toolbar.LayoutParams) titleView.getLayoutParams();
         titleParam.gravity = Gravity.CENTER;
         titleView.setLayoutParams(titleParam);
      }
      setDownloadBadge(DownloadManager.getInstance().getQueue().size() + DownloadManager.getInstance().getAllItems().size());
      DownloadManager.getInstance().addQueueListener(new DownloadManager.QueueListener() {
         @Override
         public void onQueueChanged() {
            int count = DownloadManager.getInstance().getQueue().size() + DownloadManager.getInstance().getAllItems().size();
            FragmentTabs.this.setDownloadBadge(count);
         }
      });
      updateTrackingButtonVisibility(instance);
      trackingButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The tracking dialog closes itself when a tracking change fails, and its other
            // callbacks do nothing.
            TrackingDialog dialog = new TrackingDialog(FragmentTabs.instance, FragmentTabs.isTabletDevice(FragmentTabs.instance), true) {
               @Override
               public void update(Observable observable, Object data) {
               }

               @Override
               protected void onRefresh() {
               }

               @Override
               public void onTrackingChanged(boolean isSuccess) {
                  if (!isSuccess) {
                     dismiss();
                  }
               }
            };
            dialog.setBackgroundColor(FragmentTabs.this.getResources().getColor(ResourceIds.ColorIds.dialog_background));
            dialog.show(FragmentTabs.this.getSupportFragmentManager(), "");
         }
      });
      downloadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            DownloadQueueDialog dialog = new DownloadQueueDialog(CartManager.isTablet, true);
            dialog.setBackgroundColor(FragmentTabs.this.getResources().getColor(ResourceIds.ColorIds.dialog_background));
            dialog.show(FragmentTabs.this.getSupportFragmentManager(), "");
         }
      });
   }

   /**
    * Runs through runOnUiThread, so queue listeners and EventBus events may call it from any
    * thread. A count of 0 or less hides the badge.
    */
   public void setDownloadBadge(final int count) {
      FragmentTabs.instance.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (count > 0) {
               FragmentTabs.this.downloadBadgeLayout.setVisibility(View.VISIBLE);
               FragmentTabs.this.downloadCountView.setText("" + count);
            } else {
               FragmentTabs.this.downloadBadgeLayout.setVisibility(View.GONE);
            }
         }
      });
   }

   /**
    * Shows the tracking button only while TrackingMode reports it enabled. EventBus calls this
    * again when the mode changes.
    */
   private void updateTrackingButtonVisibility(final Context context) {
      FragmentTabs.instance.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (TrackingMode.isEnabled(context)) {
               FragmentTabs.this.trackingButton.setVisibility(View.VISIBLE);
            } else {
               FragmentTabs.this.trackingButton.setVisibility(View.GONE);
            }
         }
      });
   }

   /**
    * Does nothing unless the footer controller has a container and the footer feature is on.
    */
   public static void setFooterVisible(boolean visible) {
      if (footerMenu().getContainer() != null && footerMenuEnabled) {
         if (visible) {
            footerMenu().getContainer().setVisibility(View.VISIBLE);
         } else {
            footerMenu().getContainer().setVisibility(View.GONE);
         }
      }
   }

   /**
    * Each feature flag shows or hides its drawer entry and, where it has a screen, adds that tab.
    * A layout integer of 0 picks the dedicated fragment, and any other value uses
    * FeatureLayoutFragment.
    */
   private void setupDrawerTabs() {
      if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         drawerManager.showLoggedInMenu();
      } else {
         drawerManager.showLoggedOutMenu();
      }
      // The library and shelf tabs are added without changing drawer visibility.
      if (libraryEnabled) {
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_library), LibraryShelfFragment.class, null);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_my_shelf), MyShelfTab.class, null);
      }
      if (chartsTabEnabled) {
         setTabVisible(99023, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_top_charts), TopChartsFragment.class, null);
      } else {
         setTabVisible(99023, false);
      }
      if (featureTabEnabled) {
         setTabVisible(99024, true);
         if (getResources().getInteger(ResourceIds.IntegerIds.layout_books) == 0) {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_books), FeatureBooksFragment.class, null);
         } else {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_books), FeatureLayoutFragment.class, null);
         }
      } else {
         setTabVisible(99024, false);
      }
      if (magazineTabEnabled) {
         setTabVisible(99025, true);
         if (getResources().getInteger(ResourceIds.IntegerIds.layout_magazines) == 0) {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_magazines), MagazinesFragment.class, null);
         } else {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_magazines), FeatureLayoutFragment.class, null);
         }
      } else {
         setTabVisible(99025, false);
      }
      if (newspaperTabEnabled) {
         setTabVisible(99026, true);
         if (getResources().getInteger(ResourceIds.IntegerIds.layout_newspapers) == 0) {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), NewspapersFragment.class, null);
         } else {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_newspapers), FeatureLayoutFragment.class, null);
         }
      } else {
         setTabVisible(99026, false);
      }
      if (categoryTabEnabled) {
         setTabVisible(99027, true);
         if (getResources().getInteger(ResourceIds.IntegerIds.layout_audio) == 0) {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_audio), AudioBooksFragment.class, null);
         } else {
            tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_audio), FeatureLayoutFragment.class, null);
         }
      } else {
         setTabVisible(99027, false);
      }
      if (promotionEnabled) {
         setTabVisible(99022, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_promotion), PromotionFragment.class, null);
      } else {
         setTabVisible(99022, false);
      }
      // The payment tab follows storeEnabled and the transactions tab follows seriesEnabled.
      if (storeEnabled) {
         setTabVisible(99028, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_payment), PurchaseFragment.class, null);
      } else {
         setTabVisible(99028, false);
      }
      if (seriesEnabled) {
         setTabVisible(99029, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_transactions), TransactionsFragment.class, null);
      } else {
         setTabVisible(99029, false);
      }
      if (categoriesEnabled) {
         setTabVisible(99039, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_categories), CategoriesFragment.class, null);
      } else {
         setTabVisible(99039, false);
      }
      if (browseEnabled) {
         setTabVisible(99038, true);
         tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_browse), BrowseFragment.class, null);
      } else {
         setTabVisible(99038, false);
      }
      if (promoEnabled) {
         setTabVisible(99006, true);
      } else {
         setTabVisible(99006, false);
      }
      if (helpEnabled) {
         setTabVisible(99042, true);
      } else {
         setTabVisible(99042, false);
      }
      if (walletEnabled) {
         setTabVisible(99033, true);
      } else {
         setTabVisible(99033, false);
      }
      if (sharingEnabled) {
         setTabVisible(99013, true);
      } else {
         setTabVisible(99013, false);
      }
      if (voucherEnabled) {
         setTabVisible(99035, true);
      } else {
         setTabVisible(99035, false);
      }
      if (notificationEnabled) {
         setTabVisible(99036, true);
      } else {
         setTabVisible(99036, false);
      }
      if (messagesEnabled) {
         setTabVisible(99021, true);
      } else {
         setTabVisible(99021, false);
      }
      // The More tab is always added, last, whatever the flags are.
      tabPager.addTab(getResources().getString(ResourceIds.StringIds.tab_more), MoreFragment.class, null);
   }

   /**
    * Changes only the drawer entry. Whether a tab exists in tabPager is decided separately in
    * setupDrawerTabs.
    */
   private void setTabVisible(int tabId, boolean visible) {
      drawerManager.setMenuVisible(tabId, visible);
   }

   /**
    * super runs only below Honeycomb, so on newer systems no fragment state is saved and a
    * recreated activity rebuilds its tabs in onCreate.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         super.onSaveInstanceState(outState);
      }
   }

   /**
    * Reads the is_tablet resource, so the answer follows the resource qualifiers chosen for the
    * device.
    */
   public static boolean isTabletDevice(Context context) {
      return context.getResources().getBoolean(ResourceIds.BoolIds.is_tablet);
   }

   @Override
   protected String getScreenName() {
      return "";
   }

   /**
    * Clears the library cache on the calling thread. The session files are deleted and a Guest
    * account is installed on the UI thread, which happens at once when the caller is already on
    * it.
    */
   private void clearUserData() {
      AppContext.getInstance().getLibraryStore().clearCache();
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            AppContext.getInstance().setFlag("d", false);
            AppContext.getInstance().getAccountService().setLoginState(AccountService.LoginState.Empty);
            PaymentMethods.setLoggedIn(false);
            new File(PaymentMethods.getUserDir(), "user.txt").delete();
            new File(PaymentMethods.getUserDir(), "token.txt").delete();
            new File(FragmentTabs.this.getFilesDir(), "token.ob").delete();
            ServiceRegistry.getInstance().setSession(new Account("Guest"), new AuthToken());
         }
      });
      clearSessionFlag();
   }

   /**
    * Ends the usage session and marks SessionFlags dirty.
    */
   private void clearSessionFlag() {
      UsageSession.end(this);
      SessionFlags.dirty = true;
   }

   /**
    * Shows the feature subtab of the first enabled section, in the order books, magazines,
    * newspapers, audio. With none enabled nothing is shown.
    */
   private void showDefaultTab() {
      if (featureTabEnabled) {
         navigateTo(getResources().getString(ResourceIds.StringIds.tab_books), getResources().getString(ResourceIds.StringIds.subtab_feature));
      } else if (magazineTabEnabled) {
         navigateTo(getResources().getString(ResourceIds.StringIds.tab_magazines), getResources().getString(ResourceIds.StringIds.subtab_feature));
      } else if (newspaperTabEnabled) {
         navigateTo(getResources().getString(ResourceIds.StringIds.tab_newspapers), getResources().getString(ResourceIds.StringIds.subtab_feature));
      } else if (categoryTabEnabled) {
         navigateTo(getResources().getString(ResourceIds.StringIds.tab_audio), getResources().getString(ResourceIds.StringIds.subtab_feature));
      }
   }

   /**
    * Back goes, in order, to Chartboost, then to closing the drawer, then to the shelf, library or
    * phone browse fragment. Next popTitle runs, and finally an exit confirmation is shown or the
    * back stack is popped.
    */
   @Override
   public void onBackPressed() {
      if (PaymentMethods.chartboostEnabled) {
         if (Chartboost.onBackPressed()) {
            return;
         }
      }
      if (drawerLayout.isDrawerOpen(drawerList)) {
         drawerLayout.closeDrawers();
      } else {
         FragmentManager supportFragmentManager = getSupportFragmentManager();
         if (getCurrentTabTag().equals(getResources().getString(ResourceIds.StringIds.tab_my_shelf)) && ServiceRegistry.getInstance().getSession().isLoggedIn()) {
            MyShelfTab tab = (MyShelfTab) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_my_shelf));
            if (tab != null && tab.handleBackPressed()) {
               return;
            }
         }
         if (getCurrentTabTag().equals(getResources().getString(ResourceIds.StringIds.tab_library)) && ServiceRegistry.getInstance().getSession().isLoggedIn()) {
            LibraryShelfFragment tab = (LibraryShelfFragment) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_library));
            if (tab != null && tab.handleBackPressed()) {
               return;
            }
         }
         // let the browse fragment handle the back button first
         if (getCurrentTabTag().equals(getResources().getString(ResourceIds.StringIds.tab_browse)) && !CartManager.isTablet) {
            BrowseFragment tab = (BrowseFragment) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_browse));
            if (tab != null && tab.handleBackPressed()) {
               return;
            }
         }
         // The title is popped before the back-stack check, so it also changes when the exit
         // dialog is then cancelled.
         popTitle();
         // With nothing on the back stack, back would close the app, so a confirmation is shown
         // first. Exit stops music and analytics and then runs the base back handling.
         if (supportFragmentManager.getBackStackEntryCount() == 0) {
            Resources resources = getResources();
            AlertDialogs.show(this, true, resources.getString(ResourceIds.StringIds.exit_dialog_title), resources.getString(ResourceIds.StringIds.exit_dialog_message),
               resources.getString(ResourceIds.StringIds.button_cancel), resources.getString(ResourceIds.StringIds.button_exit),
               true, true, null,
               new AlertDialogs.SecondaryListener() {
                  @Override
                  public void onClick() {
                     if (MusicService.getInstance() != null) {
                        MusicService.getInstance().onDestroy();
                     }
                     if (FragmentTabs.analyticsRegistered) {
                        GoogleAnalytics.getInstance(FragmentTabs.this).reportActivityStop(FragmentTabs.this);
                        FragmentTabs.analyticsRegistered = false;
                     }
                     FragmentTabs.super.onBackPressed();
                  }
               }
            );
         } else {
            super.onBackPressed();
         }
      }
   }

   /**
    * Exchanges the given token for a new one and saves it to token.ob. Failures other than 503 are
    * shown as a toast.
    */
   private void refreshToken(AuthToken token) {
      com.octo.android.robospice.request.SpiceRequest request = ServiceRegistry.getInstance().getSession()
         .getService().authentication().requestRefreshToken(AppContext.getInstance().getAppCode(), token.getUserId(), token.getAccessToken());
      spiceManager.execute(request, new ServiceCallback<TokenResponse>() {
         @Override
         public void onFailure(ServiceError e) {
            if (e.getStatusCode() != 503) {
               Toast.makeText(FragmentTabs.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
         }

         @Override
         public void onSuccess(TokenResponse response) {
            if (response != null && response.getData() != null) {
               ServiceRegistry.getInstance().getSession().getAccount().setToken(response.getData());
               FragmentTabs.this.saveTokenFile();
            }
         }
      });
   }

   /**
    * token.ob holds the session token as JSON bytes. clearUserData deletes it on logout.
    */
   private void saveTokenFile() {
      FileStore.write(new File(getApplicationContext().getFilesDir(), "token.ob"),
         ServiceRegistry.getInstance().getSession().getAccount().getTokenJson().toString().getBytes());
   }

   private void showLibraryFirstTab() {
      navigateTo(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_library));
   }

   /**
    * The field always holds the newest dialog, which is the one that receives Facebook login
    * results.
    */
   private void showLoginDialog(boolean isKeepPromo) {
      loginDialog = new LoginDialog(this, loginListener, isKeepPromo);
      loginDialog.setCanceledOnTouchOutside(false);
      loginDialog.show();
   }

   /**
    * The download queue is saved before it is cleared and before clearUserData swaps in a Guest
    * session, so it is stored under the outgoing user's key.
    */
   protected void performLogout(boolean displayMsg) {
      MusicService.stopPlayback();
      TaskQueue.getInstance().cancelAll();
      saveDownloadQueue();
      DownloadManager.getInstance().clearAll();
      clearUserData();
      if (displayMsg) {
         Toast.makeText(getApplicationContext(), "You now logged out.", Toast.LENGTH_LONG).show();
      }
      drawerManager.showLoggedOutMenu();
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      // Open shelf fragments clear their data themselves, because they stay in the fragment
      // manager after logout.
      LibraryShelfFragment libFragment = (LibraryShelfFragment) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_library));
      if (libFragment != null) {
         libFragment.clearData();
      }
      if (supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_my_shelf)) != null) {
         MyShelfTab tab = (MyShelfTab) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_my_shelf));
         if (tab != null) {
            tab.clearData();
         }
      }
      if (userMessagesEnabled) {
         drawerManager.setNotificationCount("0");
      }
      if (appMessagesEnabled) {
         drawerManager.setMessageCount("0");
      }
      showDefaultTab();
      AppContext.getInstance().getLibraryStore().setAccount((AccountInfo) null);
      UserDataManager.getInstance().clear();
      // The cart is emptied so a guest cannot check out the previous user's items. Badges and push
      // tags then refresh as a guest.
      clearCart();
      Crashlytics.setUserIdentifier(PaymentMethods.deviceId);
      refreshMessageBadges();
      registerPushTags();
      EventBus.getInstance().post(new AppEvent(AppEvent.LOGGED_OUT, null));
      getTracker().trackLogout();
   }

   /**
    * The dialog cannot be dismissed by an outside touch, and only its confirm callback wipes the
    * data.
    */
   private void showResetDataDialog() {
      Dialog dialog = new ResetDataDialog(this, new ResetDataDialog.Listener() {
         @Override
         public void onConfirm() {
            FragmentTabs.this.clearDataAndRestart();
         }
      }, getSupportFragmentManager());
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   /**
    * Deletes the app's whole data directory, then restarts, which also kills the process.
    */
   protected void clearDataAndRestart() {
      FileUtils.deleteRecursive(new File("/data/data/" + getPackageName()));
      restartApplication();
   }

   /**
    * Sets an alarm to open Splashscreen one second later, then finishes the activity and kills the
    * process. A scheme intent is copied so the link survives the restart.
    */
   private void restartApplication() {
      AlarmManager mgr = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
      Intent i;
      if (isSchemeIntent(StringUtils.getString(this, ResourceIds.StringIds.app_scheme), getIntent())) {
         i = new Intent(getIntent());
         i.setClass(getApplicationContext(), Splashscreen.class);
      } else {
         i = new Intent(getApplicationContext(), Splashscreen.class);
      }
      // RTC_WAKEUP with FLAG_IMMUTABLE runs the PendingIntent one second later even if the device
      // is asleep.
      mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE));
      finish();
      System.exit(0);
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   private void showHelpDialog() {
      Dialog dialog = new HelpDialog(this);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   /**
    * Guests get a toast and the login dialog. Logged-in users get a profile editor whose changes
    * are tracked.
    */
   private void showProfileSettings() {
      if (!ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT).show();
         showLoginDialog(false);
      } else {
         Dialog dialog = new ProfileEditDialog(this) {
            @Override
            public void onProfileChanged(String changedHandle, String changedEmail) {
               FragmentTabs.this.getTracker().trackProfileUpdate(changedHandle, changedEmail);
            }
         };
         dialog.setCanceledOnTouchOutside(false);
         dialog.show();
      }
   }

   /**
    * Needs a logged-in user and the library feature. It may switch to the library tab, then asks
    * each existing shelf fragment to refresh, with forceSync passed through.
    */
   private void updateLibraryTabs(boolean forceSync, boolean gotoLibrary) {
      if (!ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT).show();
      } else if (libraryEnabled) {
         // The tab switches only when gotoLibrary is set and another tab is showing, so a refresh
         // never reloads the library screen itself.
         if (!getCurrentTabTag().equals(getResources().getString(ResourceIds.StringIds.tab_library)) && gotoLibrary) {
            setTitleText(getString(ResourceIds.StringIds.title_my_library));
            navigateTo(getResources().getString(ResourceIds.StringIds.tab_library), getResources().getString(ResourceIds.StringIds.subtab_library));
         }
         FragmentManager supportFragmentManager = getSupportFragmentManager();
         LibraryShelfFragment libFragment = (LibraryShelfFragment) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_library));
         if (libFragment != null) {
            libFragment.refresh(forceSync);
         }
         MyShelfTab myShelfFragment = (MyShelfTab) supportFragmentManager.findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_my_shelf));
         if (myShelfFragment != null) {
            myShelfFragment.refresh(forceSync);
         }
      }
   }

   private void refreshLibrary(boolean forceSync) {
      updateLibraryTabs(forceSync, true);
   }

   /**
    * Starts the first-time library sync when the sync setting is on and this user has never had
    * one. The default value in preferences marks "never synced".
    */
   private boolean initUserLibrarySync() {
      boolean isNewSync = false;
      if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         boolean needSync = PaymentMethods.isLibrarySyncEnabled(this, true);
         String hasInitSync = CommonUtils.getUserPreferences(this, ServiceRegistry.getInstance().getSession().getAccount().getUserKey())
            .getString("key_userlibrary_was_initsync", "error_getting_userlibrary");
         if (needSync && hasInitSync.equalsIgnoreCase("error_getting_userlibrary")) {
            initSyncLibrary();
            isNewSync = true;
         }
      }
      return isNewSync;
   }

   /**
    * Sends every code in library collection 1 to the server with 0 beside it. The sync time is
    * stored only when the server answers true, so a false answer or a failure is tried again
    * later.
    */
   private void initSyncLibrary() {
      List<RemovedItemInfo> removedItemInfoList = new ArrayList<RemovedItemInfo>();
      for (String code : AppContext.getInstance().getLibraryStore().getCollection(1).getIssueList().getCodes()) {
         removedItemInfoList.add(new RemovedItemInfo(code, 0));
      }
      com.octo.android.robospice.request.SpiceRequest request = ServiceRegistry.getInstance().getApiClient().library()
         .requestInitSyncLibrary(AppContext.getInstance().getAppCode(), ServiceRegistry.getInstance().getSession().getAccount().getToken().getUserId(),
         removedItemInfoList);
      spiceManager.execute(request, new RequestListener<ValueBooleanCore>() {
         @Override
         public void onRequestSuccess(ValueBooleanCore booleanCore) {
            // The library refreshes whatever the outcome, so local content is shown even if the
            // server rejected the sync.
            FragmentTabs.this.refreshLibrary(false);
            if (booleanCore.getData().getValue()) {
               CommonUtils.getUserPreferences(FragmentTabs.this, ServiceRegistry.getInstance().getSession().getAccount().getUserKey()).edit()
                  .putString("key_userlibrary_was_initsync", Clock.now()).commit();
            }
         }

         @Override
         public void onRequestFailure(SpiceException e) {
            FragmentTabs.this.refreshLibrary(false);
            if (e != null && e.getCause() != null && e.getCause().toString() != null) {
               UiUtils.showToast(FragmentTabs.this, e.getCause().toString(), Toast.LENGTH_LONG);
            }
         }
      });
   }

   /**
    * The message is shown in a posted Runnable, after the dialog transaction has had a chance to
    * run. An empty message shows nothing.
    */
   private void showQuickSettings(final String message) {
      final QuickSettingDialog quickSettingDialog = new QuickSettingDialog(tabListener);
      quickSettingDialog.show(getSupportFragmentManager(), "FRAGMENT_QUICK_SETTING_TAG");
      new Handler().post(new Runnable() {
         @Override
         public void run() {
            if (!message.isEmpty() && quickSettingDialog != null) {
               quickSettingDialog.showMessage(message);
            }
         }
      });
   }

   private void showHowToDialog() {
      new HowToDialog().show(getSupportFragmentManager(), "HowToMelnevexDialog");
   }

   private void showFeedbackDialog() {
      Dialog dialog = new FeedbackDialog(this);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   private void showPromoDialog() {
      Dialog dialog = new PromoCodeDialog(this, loginListener);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   private void openSettings() {
      startActivity(new Intent(this, SettingsActivity.class));
   }

   /**
    * Compares the drawer link name with three configured names and opens the matching URL through
    * ExternalBrowser. Other names are ignored.
    */
   private void handleNavigation(String navigation) {
      if (navigation.equals(getApplicationContext().getResources().getString(ResourceIds.StringIds.nav_link_first))) {
         openWebDialog(getApplicationContext().getResources().getString(ResourceIds.StringIds.nav_link_first_url));
      } else if (navigation.equals(getApplicationContext().getResources().getString(ResourceIds.StringIds.nav_link_second))) {
         openWebDialog(getApplicationContext().getResources().getString(ResourceIds.StringIds.nav_link_second_url));
      } else if (navigation.equals(instance.getResources().getString(ResourceIds.StringIds.nav_link_third))) {
         openWebDialog(getApplicationContext().getResources().getString(ResourceIds.StringIds.nav_link_third_url));
      }
   }

   private void openWebDialog(String url) {
      new ExternalBrowser(this).open(url);
   }

   /**
    * An empty price list shows a toast instead of the purchase dialog.
    */
   private void showCartDialog() {
      if (CartManager.priceItems.isEmpty()) {
         Toast.makeText(getApplication(), "Your Shopping Cart is empty.", Toast.LENGTH_SHORT).show();
      } else {
         new BookPurchaseDialog(this, spiceManager).show(getSupportFragmentManager(), "");
      }
   }

   /**
    * Opens the URL in whatever app handles ACTION_VIEW. With no handler, startActivity throws
    * ActivityNotFoundException.
    */
   private void openUrl(String url) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      startActivity(i);
   }

   private void showActionButton() {
      actionButton.setVisibility(View.VISIBLE);
   }

   /**
    * Puts the toolbar in subtitle mode: the main title and tablet bottom bar are hidden, the back
    * button shows, and the menu button is hidden.
    */
   public static void setTitle(String title) {
      titleView.setVisibility(View.GONE);
      if (CartManager.isTablet) {
         bottomBar.setVisibility(View.GONE);
      }
      navButtonLeft.setVisibility(View.VISIBLE);
      subtitleView.setText(title);
      navButtonRight.setVisibility(View.GONE);
   }

   /**
    * Returns to main-title mode. An empty current title hides the title and tablet bottom bar, and
    * the menu button comes back in place of the back button.
    */
   public static void refreshTitle() {
      titleView.setText(currentTitle);
      // Hide the title bar when the title is empty
      if (titleView.getText().toString().equals("")) {
         titleView.setVisibility(View.GONE);
         if (CartManager.isTablet) {
            bottomBar.setVisibility(View.GONE);
         }
      } else {
         titleView.setVisibility(View.VISIBLE);
         if (CartManager.isTablet) {
            bottomBar.setVisibility(View.VISIBLE);
         }
      }
      navButtonLeft.setVisibility(View.GONE);
      navButtonRight.setVisibility(View.VISIBLE);
   }

   /**
    * Only appends. popTitle is what moves through the stack, so each push should be matched by a
    * back press.
    */
   public static void pushTitle(String title) {
      titleStack.add(title);
   }

   public static void setTitleText(String title) {
      currentTitle = title;
      titleView.setText(currentTitle);
   }

   public static String getTitleText() {
      return currentTitle;
   }

   public static void clearTitleStack() {
      titleStack.clear();
   }

   /**
    * Shows the entry below the top and drops the top. For example, [A, B, C] shows B and becomes
    * [A, B]. With one or no entries, or an empty entry below the top, the main title returns and
    * the stack is cleared.
    */
   public void popTitle() {
      try {
         int stackPos = titleStack.size();
         if (stackPos <= 1) {
            refreshTitle();
            titleStack.clear();
         } else {
            String title = titleStack.get(stackPos - 2);
            if (title.equals("")) {
               refreshTitle();
               titleStack.clear();
            } else {
               setTitle(title);
               titleStack.remove(stackPos - 1);
            }
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
         refreshTitle();
         titleStack.clear();
      }
   }

   /**
    * Exchanges the payment authorization for an access token, then claims the purchase with it.
    * With waitProgress the token is also kept in smartClaimKey for 25 minutes, 1,500,000 ms.
    */
   private void claimSmartPayment(final String transactionId, String authorize, final boolean waitProgress) {
      showLoading();
      com.octo.android.robospice.request.SpiceRequest request = ObServicePaymentContext.getInstance().requestAccessToken(authorize, transactionId);
      spiceManager.execute(request,
         new RequestListener<SmartPaymentAccessTokenCore>() {
            @Override
            public void onRequestSuccess(SmartPaymentAccessTokenCore core) {
               FragmentTabs.this.hideLoadingDialog();
               FragmentTabs.smartMsisdn = core.getResult().getMsisdn();
               if (!core.getResult().isSuccess()) {
                  Toast.makeText(FragmentTabs.this.getApplicationContext(), "RequestAccessToken Not Success.", Toast.LENGTH_LONG).show();
               } else {
                  if (waitProgress) {
                     FragmentTabs.smartClaimKey = core.getResult().getToken();
                     // the token is kept for 25 minutes
                     new CountDownTimer(1500000L, 1500000L) {
                        @Override
                        public void onTick(long interval) {
                        }

                        @Override
                        public void onFinish() {
                           FragmentTabs.smartClaimKey = null;
                        }
                     }.start();
                  }
                  // The token goes in as complete and the transaction id as authorize, matching
                  // requestSmartClaim's parameter order.
                  FragmentTabs.this.requestSmartClaim(core.getResult().getToken(), transactionId);
               }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
               FragmentTabs.this.hideLoadingDialog();
               Toast.makeText(FragmentTabs.this.getApplicationContext(), "RequestAccessToken Fail.", Toast.LENGTH_LONG).show();
            }
         }
      );
   }

   /**
    * Claims a smart payment for the current profile. Success leads to onPurchaseSuccess, and a
    * rejected claim shows the server's message.
    */
   private void requestSmartClaim(String complete, String authorize) {
      showLoading();
      com.octo.android.robospice.request.SpiceRequest request = ObServicePaymentContext.getInstance().requestSmartClaim(
         ServiceRegistry.getInstance().getSession().getAccount().getProfile().getId(), complete, authorize);
      spiceManager.execute(
         request, new RequestListener<SmartClaimCore>() {
            @Override
            public void onRequestSuccess(SmartClaimCore core) {
               FragmentTabs.this.hideLoadingDialog();
               if (core.getResult().isSuccess()) {
                  FragmentTabs.this.onPurchaseSuccess();
               } else {
                  Toast.makeText(FragmentTabs.this, core.getResult().getMessage(), Toast.LENGTH_LONG).show();
               }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
               FragmentTabs.this.hideLoadingDialog();
               Toast.makeText(FragmentTabs.this.getApplicationContext(), "RequestClaim Fail.", Toast.LENGTH_LONG).show();
            }
         }
      );
   }

   /**
    * Replaces the field with a new ProgressDialog, and hideLoadingDialog dismisses whichever one
    * the field holds.
    */
   private void showLoading() {
      progressDialog = ProgressDialog.show(this, "Loading", "Loading, Please wait...");
   }

   public void hideLoadingDialog() {
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   /**
    * callbackManager must see every result so Facebook login and share flows finish, and then the
    * app's own request codes are handled.
    */
   @Override
   protected void onActivityResult(int requestCode, int responseCode, Intent data) {
      super.onActivityResult(requestCode, responseCode, data);
      callbackManager.onActivityResult(requestCode, responseCode, data);
      handleActivityResult(requestCode, responseCode, data);
      Log.i("MelnevexGCM", "requestCode :" + requestCode);
      Log.i("MelnevexGCM", "resultCode :" + responseCode);
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   /**
    * The how-to dialog shows only on the first resume after install, because isFirstRun writes its
    * flag the first time it is read.
    */
   @Override
   protected void onPostResume() {
      super.onPostResume();
      if (helpEnabled && isFirstRun()) {
         showHowToDialog();
      }
   }

   /**
    * Sorts results by request code: 0 is search, then several payment flows, then the WebView
    * flow. Branches that do not return, including search and the string-based payment results,
    * still reach the forwarding to dialog fragments at the end.
    */
   private void handleActivityResult(int requestCode, int responseCode, Intent data) {
      // Search
      if (requestCode == 0) {
         if (responseCode == RESULT_OK && data != null) {
            // An audio result opens the player with the returned AudioBookInfo, or with a blank
            // one if it is missing. Other results open the link through ItemNavigator.
            if ("key_audio".equals(data.getStringExtra("key_url_type_link"))) {
               AudioBookInfo defaultInfo = new AudioBookInfo();
               AudioBookInfo result = data.getSerializableExtra("key_intent_put_extra_obaudiobookinfo") != null
                  ? (AudioBookInfo) data.getSerializableExtra("key_intent_put_extra_obaudiobookinfo") : defaultInfo;
               openAudioBook(data.getStringExtra("key_urllink"), "Search", result);
            } else {
               ItemNavigator.open(data.getStringExtra("key_urllink"), null, 0, instance, spiceManager, 0, false);
            }
         }
      }
      // In-app payment result
      else if (requestCode == 101 || requestCode == 102) {
         if (data != null) {
            String result = data.getExtras().getString("result");
            // The text is searched for result markers. A failed payment needs no action, and
            // "noresult" offers to clear the cart.
            if (result.indexOf("Melnevex Paymant Result: ") > -1) {
               if (result.indexOf("Payment Success") > -1) {
                  onPurchaseSuccess();
               } else if (result.indexOf("Payment Pending") > -1) {
                  clearCart();
                  showMessageAlert("Transaction created successful.", getString(ResourceIds.StringIds.payment_pending_message));
               } else if (result.indexOf("Payment Failed") > -1) {
               }
            } else if (result.indexOf("noresult") > -1) {
               showNoResultDialog();
            }
         }
      }
      // Smart payment
      else if (requestCode == 105 || requestCode == 106 || requestCode == 107) {
         // The two response codes differ only in waitProgress: 105 claims at once, and 106 also
         // keeps the token for 25 minutes.
         if (responseCode == 105) {
            boolean result = data.getExtras().getBoolean("purchase_result");
            String authorize = data.getExtras().getString("authrize");
            String transactionId = data.getExtras().getString("transactionId");
            String message = data.getExtras().getString("message");
            if (result) {
               claimSmartPayment(transactionId, authorize, false);
               return;
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
         }
         if (responseCode == 106) {
            boolean result = data.getExtras().getBoolean("purchase_result");
            String authorize = data.getExtras().getString("authrize");
            String transactionId = data.getExtras().getString("transactionId");
            String message = data.getExtras().getString("message");
            if (result) {
               claimSmartPayment(transactionId, authorize, true);
               return;
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
         }
      }
      // Dragonpay
      else if (requestCode == 104 || requestCode == 103 || requestCode == 109) {
         // These response codes carry a boolean result. Otherwise a result string tells an offline
         // bank transfer, which clears the cart, from no result at all.
         if (responseCode == 104 || responseCode == 109) {
            boolean result = data.getExtras().getBoolean("purchase_result");
            String message = data.getExtras().getString("message");
            if (result) {
               onPurchaseSuccess();
               return;
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
         }
         if (data != null) {
            String result = data.getExtras().getString("result");
            if (result.contains("Dragonpay - Offline Banking Payment")) {
               clearCart();
               showMessageAlert("Transaction created successful.", getString(ResourceIds.StringIds.dragonpay_pending_message));
            } else if (result.contains("noresult")) {
               showNoResultDialog();
            }
         }
      }
      else if (requestCode == 108) {
         // Only RESULT_OK with a true purchase_result counts as success, and anything else is
         // ignored.
         if (responseCode == RESULT_OK && data.getBooleanExtra("purchase_result", false)) {
            onPurchaseSuccess();
         }
      }
      // WebView
      else if (requestCode == 112 && responseCode == RESULT_OK) {
         boolean result = data.getExtras().getBoolean("purchase_result");
         String message = data.getExtras().getString("message");
         if (result) {
            onPurchaseSuccess();
            return;
         }
         Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
         return;
      }

      // pass the result on to the open dialogs
      try {
         Fragment childFragment = getSupportFragmentManager().findFragmentByTag("USER_PROFILE_DIALOG_FRAGMENT_TAG");
         if (childFragment != null) {
            childFragment.onActivityResult(requestCode, responseCode, data);
         }
      } catch (Exception e) {
      }
      try {
         Fragment childFragment = getSupportFragmentManager().findFragmentByTag("FragmentQuickSetting");
         if (childFragment != null) {
            childFragment.onActivityResult(requestCode, responseCode, data);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Refreshes the library tab, marks the library store unsynced so the purchase is fetched,
    * empties the cart and thanks the user.
    */
   private void onPurchaseSuccess() {
      LibraryShelfFragment libFragment = (LibraryShelfFragment) getSupportFragmentManager()
         .findFragmentByTag(getResources().getString(ResourceIds.StringIds.tab_library));
      if (libFragment != null) {
         libFragment.refresh(false);
      }
      AppContext.getInstance().getLibraryStore().setSynced(false);
      clearCart();
      showMessageAlert("Thank you.", getString(ResourceIds.StringIds.thank_you_message));
   }

   /**
    * Resets the total and empties all four cart lists together so none keeps stale items.
    */
   private void clearCart() {
      CartManager.resetTotal();
      CartManager.priceItems.clear();
      CartManager.itemNames.clear();
      CartManager.bookItems.clear();
      CartManager.payItems.clear();
   }

   private void showMessageAlert(String title, String message) {
      AlertDialogs.show(this, false, title, message, getResources().getString(ResourceIds.StringIds.button_ok), "", false, true, null, null);
   }

   private void showMessagesDialog() {
      new MessageDialog(false, tabListener, spiceManager, this).show(getSupportFragmentManager(), "");
   }

   /**
    * Guests are sent to login. Otherwise the dialog gets the last notification list, which is null
    * until one fetch has succeeded.
    */
   private void showNotificationsDialog() {
      if (!ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT).show();
         showLoginDialog(false);
      } else {
         NotificationDialog.newInstance(lastNotificationInfo, notificationListener).show(getSupportFragmentManager(), "");
      }
   }

   /**
    * The primary button clears the cart and confirms it with a toast. The secondary button leaves
    * the cart as it was.
    */
   private void showNoResultDialog() {
      final Resources resources = getResources();
      AlertDialogs.show(this, true,
         "", resources.getString(ResourceIds.StringIds.no_transaction_message),
         resources.getString(ResourceIds.StringIds.button_clear_cart),
         resources.getString(ResourceIds.StringIds.button_continue), false, true,
         new AlertDialogs.PrimaryListener() {
            @Override
            public void onClick() {
               FragmentTabs.this.clearCart();
               Toast.makeText(FragmentTabs.this.getApplicationContext(), resources.getString(ResourceIds.StringIds.cart_cleared_message), Toast.LENGTH_LONG).show();
            }
         },
         new AlertDialogs.SecondaryListener() {
            @Override
            public void onClick() {
            }
         });
   }

   /**
    * Starts the request manager before any request, starts analytics once, and validates the
    * session token. Only a successful validation schedules tokenCheckRunnable and refreshes badges
    * and push tags.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (!PaymentMethods.skipLaunchPrompt) {
         try {
            new LaunchPrompt(this);
            LaunchPrompt.setIcon(ResourceIds.DrawableIds.launch_prompt_icon);
            LaunchPrompt.setLaunchCount(3);
            LaunchPrompt.showIfNeeded();
         } catch (Exception e) {
         }
      }
      if (PaymentMethods.chartboostEnabled) {
         Chartboost.onStart(this);
      }
      spiceManager.start(this);
      // The download queue is restored from storage only on the start that also registers
      // analytics, not on every return to the foreground.
      if (!analyticsRegistered) {
         syncDownloadQueue();
         GoogleAnalytics.getInstance(this).reportActivityStart(this);
         analyticsRegistered = true;
      }
      getTracker().trackScreen("Home");
      AppLifecycleTracker.getInstance().onActivityStarted();

      // A stored session with no profile cannot be used, so the user is logged out quietly and
      // asked to log in again.
      if (ServiceRegistry.getInstance().getSession().isLoggedIn()) {
         // force a new login when the stored account has no profile
         if (ServiceRegistry.getInstance().getSession().getAccount().getProfile() == null) {
            performLogout(false);
            showLoginDialog(false);
         } else {
            Crashlytics.setUserIdentifier(ServiceRegistry.getInstance().getSession().getAccount().getProfile().getId());
            TokenValidator.state = TokenValidator.State.Idle;
            new TokenValidator(this, spiceManager, new ValidationListener() {
               @Override
               public void onFailure(ServiceError e) {
                  if (e.getStatusCode() == 401) {
                     FragmentTabs.this.performLogout(false);
                     FragmentTabs.this.showLoginDialog(false);
                     CartManager.isTokenChecked = false;
                     FragmentTabs.this.handler.removeCallbacks(FragmentTabs.this.tokenCheckRunnable);
                  }
               }

               @Override
               public void onSuccess(TokenValidationResult result) {
                  CartManager.isTokenChecked = true;
                  FragmentTabs.this.refreshMessageBadges();
                  FragmentTabs.this.registerPushTags();
                  FragmentTabs.this.handler.postDelayed(FragmentTabs.this.tokenCheckRunnable, FragmentTabs.this.tokenCheckIntervalMillis);
               }

               @Override
               public void onOffline() {
                  CartManager.isTokenChecked = false;
               }
            }, false);
         }
      } else {
         Crashlytics.setUserIdentifier(PaymentMethods.deviceId);
         refreshMessageBadges();
      }

      if (PaymentMethods.installTrackingEnabled) {
         ReferralTracker.getInstance().track(PaymentMethods.installTrackingKey, "", PaymentMethods.deviceId);
      }

      // The audio widget service starts only when the audio section is enabled.
      if (categoryTabEnabled) {
         startAudioWidgetService();
      }
      registerPushTags();
      refreshUserToken();
      initUserLibrarySync();

      if (PaymentMethods.chartboostEnabled) {
         showBoostInterstitial();
      }
   }

   /**
    * Removing tokenCheckRunnable stops the periodic check while the screen is hidden. The image
    * memory cache is cleared to free memory.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (PaymentMethods.chartboostEnabled) Chartboost.onStop(this);
      handler.removeCallbacks(tokenCheckRunnable);
      spiceManager.stop();
      ImageLoader.getInstance().clearMemoryCache();
   }

   /**
    * The headset and call receivers are registered on every resume, and image loading resumes
    * after being paused in onPause.
    */
   @Override
   protected void onResume() {
      super.onResume();
      if (PaymentMethods.chartboostEnabled) Chartboost.onResume(this);
      ImageLoader.getInstance().resume();
      registerHeadsetReceiver();
      registerCallReceiver();

      // open a link that was stored while the app was in the background
      SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
      String scheme = prefs.getString("SCHEME_HISTORY", null);
      Log.d("gcmactivity", "scheme " + scheme);
      // A stored link is opened once and its key removed, so it does not open again on the next
      // resume.
      if (scheme != null) {
         ItemNavigator.open(scheme, null, 0, instance, spiceManager, 0, false);
         SharedPreferences.Editor editor = prefs.edit();
         editor.remove("SCHEME_HISTORY");
         editor.commit();
         firstRun = false;
      }
   }

   /**
    * Rebuilds the saved download queue. If a task is still running, the app restarts instead.
    * Otherwise each entry becomes a download item by format, queued or held, and downloading
    * starts.
    */
   private void syncDownloadQueue() {
      if (TaskQueue.getInstance().getCurrentTask() != null) {
         restartApplication();
      } else {
         List<UserLibraryInfo> downloadQueues = new ArrayList<UserLibraryInfo>();
         downloadQueues.addAll(OrmUserLibraryDatabaseManager.getInstance(instance, ServiceRegistry.getInstance().getSession().getAccount().getUserKey())
            .getCacheDownloadQueue());
         for (UserLibraryInfo it : downloadQueues) {
            if (it != null) {
               // The saved progress becomes the current content size, so a download resumes where
               // it stopped.
               it.setCurrentContentSize(it.getDownloadQueueProgress());
               DownloadItem item;
               // EPUB items use BookOpener, audio uses AudioDownloadItem, and everything else is
               // treated as a PDF issue. Finished audio and PDF downloads update storage usage and
               // refresh the library.
               if (it.isEpubFormat()) {
                  item = new BookOpener(instance, it, null);
               } else if (it.isAudioType()) {
                  item = new AudioDownloadItem(instance, it, new AudioDownloadListener() {
                     @Override
                     public void onQueued(AudioBookItem audioBookInfo) {
                        DialogManager.getInstance().getTabListener().refreshLibrary(true, false);
                     }

                     @Override
                     public void onCompleted(AudioBookItem audioBookInfo) {
                        StorageManager.getInstance().setUsageCached(false);
                        StorageManager.getInstance().addIssueCode(audioBookInfo.getIssueCode(), audioBookInfo.getMagazineIssueType(), true);
                        DialogManager.getInstance().getTabListener().refreshLibrary(true, false);
                     }

                     @Override
                     public void onFailed(AudioBookItem audioBookInfo) {
                     }

                     @Override
                     public boolean isCancelled() {
                        return false;
                     }

                     @Override
                     public void onProgress(int progress) {
                     }
                  });
               } else {
                  item = new PdfIssueReader(AppContext.getInstance().getLibraryStore().getDatabase(), instance, it, new FinishListener() {
                     @Override
                     public void onFinished(DownloadEvent event) {
                        StorageManager.getInstance().setUsageCached(false);
                        StorageManager.getInstance().addIssueCode(event.getIssueCode(), event.getMagazineIssueType(), true);
                        DialogManager.getInstance().getTabListener().refreshLibrary(true, false);
                     }

                     @Override
                     public void onCancelled() {
                     }

                     @Override
                     public void onFailed() {
                     }
                  }, false);
               }
               // Queue entries are enqueued, paused entries are only inserted without being
               // queued, and entries with any other status are dropped.
               if (it.getDownloadQueueStatus() == DownloadQueueStatus.Queue) {
                  DownloadManager.getInstance().enqueue(item, false);
                  continue;
               }
               if (it.getDownloadQueueStatus() == DownloadQueueStatus.Pause) {
                  DownloadManager.getInstance().insertItem(item, false);
               }
            }
         }
         DownloadManager.getInstance().startDownloading();
      }
   }

   /**
    * Replaces the stored queue with the current one for this user: active items are saved as Queue
    * and held items as Pause, the two statuses syncDownloadQueue reads.
    */
   private void saveDownloadQueue() {
      OrmUserLibraryDatabaseManager databaseManager = OrmUserLibraryDatabaseManager.getInstance(instance,
         ServiceRegistry.getInstance().getSession().getAccount().getUserKey());
      databaseManager.clearAllDownloadQueue();
      databaseManager.saveListCacheDownloadQueue(DownloadManager.getInstance().getQueue(), DownloadQueueStatus.Queue);
      databaseManager.saveListCacheDownloadQueue(DownloadManager.getInstance().getAllItems(), DownloadQueueStatus.Pause);
   }

   @Override
   protected void onReady() {
   }

   /**
    * Refreshes the session token in the background on each start and writes it to token.ob.
    * Failures are ignored, leaving the old token in place.
    */
   private void refreshUserToken() {
      SessionManager<MelnevexService> session = ServiceRegistry.getInstance().getSession();
      if (session.isLoggedIn()) {
         // The account is captured first, so the new token goes to the same account even if the
         // session changes before the answer.
         final Account account = session.getAccount();
         com.octo.android.robospice.request.SpiceRequest request = ServiceRegistry.getInstance()
            .getSession().getService().authentication().requestRefreshToken(AppContext.getInstance().getAppCode(),
            account.getToken().getUserId(), account.getToken().getAccessToken());
         spiceManager.execute(request, new ServiceCallback<TokenResponse>() {
            @Override
            public void onFailure(ServiceError e) {
            }

            @Override
            public void onSuccess(TokenResponse response) {
               if (response != null && response.getData() != null) {
                  account.setToken(response.getData());
                  FileStore.write(new File(FragmentTabs.this.getFilesDir(), "token.ob"),
                     ServiceRegistry.getInstance().getSession().getAccount().getTokenJson().toString().getBytes());
               }
            }
         });
      }
   }

   /**
    * HeadSetReceiver gets headset plug events while registered.
    */
   private void registerHeadsetReceiver() {
      IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
      registerReceiver(headsetReceiver, filter);
   }

   /**
    * CallReceiver gets outgoing-call and phone-state broadcasts while registered.
    */
   private void registerCallReceiver() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
      intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
      registerReceiver(callReceiver, intentFilter);
   }

   /**
    * Saving the queue on every pause keeps it if the process is killed while in the background.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if (PaymentMethods.chartboostEnabled) Chartboost.onPause(this);
      ImageLoader.getInstance().pause();
      saveDownloadQueue();
   }

   /**
    * Stops analytics if still registered, cancels queued tasks and the token check, and removes
    * the EventBus observer. The receivers are unregistered inside a try because unregisterReceiver
    * throws for a receiver that is not registered.
    */
   @Override
   protected void onDestroy() {
      if (analyticsRegistered) {
         GoogleAnalytics.getInstance(this).reportActivityStop(this);
         analyticsRegistered = false;
      }
      super.onDestroy();
      if (PaymentMethods.chartboostEnabled) Chartboost.onDestroy(this);
      TaskQueue.getInstance().cancelAll();
      AppLifecycleTracker.getInstance().onActivityDestroyed();
      handler.removeCallbacks(tokenCheckRunnable);
      try {
         unregisterReceiver(headsetReceiver);
         unregisterReceiver(callReceiver);
      } catch (Exception e) {
      }
      EventBus.getInstance().deleteObserver(this);
   }

   private void startAudioWidgetService() {
      ObServiceContext.getInstance().startGetAudioWidgetPackage(spiceManager, null);
   }

   /**
    * Only queueInfo and title are passed on to ItemNavigator, which plays the audio book.
    */
   public void openAudioBook(String magazineId, String title, AudioBookInfo queueInfo) {
      new ItemNavigator(this, spiceManager).openAudioBook(queueInfo, title);
   }

   /**
    * Sets the title and drawer entry for the tab, shows the tab and subtab, and updates the
    * footer. If the library tab is showing for a logged-in user, it is told which subtab was
    * picked.
    */
   private void navigateTo(String text, String tag) {
      if (this != null && !isFinishing()) {
         super.onPostResume();
         // Home picks a section by subtab. When that section is disabled, the library's first tab
         // is shown instead.
         if (text.equals(getResources().getString(ResourceIds.StringIds.tab_home))) {
            setTitleText(getString(ResourceIds.StringIds.title_my_library));
            drawerManager.selectMenu(99020);
            // fall back to the library when the requested section is disabled
            if (tag.equals(getResources().getString(ResourceIds.StringIds.subtab_book)) && !featureTabEnabled) {
               showLibraryFirstTab();
            } else if (tag.equals(getResources().getString(ResourceIds.StringIds.subtab_magazine)) && !magazineTabEnabled) {
               showLibraryFirstTab();
            } else if (tag.equals(getResources().getString(ResourceIds.StringIds.subtab_newspaper)) && !newspaperTabEnabled) {
               showLibraryFirstTab();
            } else if (tag.equals(getResources().getString(ResourceIds.StringIds.subtab_audio)) && !categoryTabEnabled) {
               showLibraryFirstTab();
            }
         } else if (text.equals(getResources().getString(ResourceIds.StringIds.tab_library))) {
            setTitleText(getString(ResourceIds.StringIds.title_my_library));
            drawerManager.selectMenu(99044);
         } else if (text.equals(getResources().getString(ResourceIds.StringIds.tab_books))) {
            setTitleText(getString(ResourceIds.StringIds.title_books));
            drawerManager.selectMenu(99024);
         } else if (text.equals(getResources().getString(ResourceIds.StringIds.tab_magazines))) {
            setTitleText(getString(ResourceIds.StringIds.title_magazines));
            drawerManager.selectMenu(99025);
         } else if (text.equals(getResources().getString(ResourceIds.StringIds.tab_newspapers))) {
            setTitleText(getString(ResourceIds.StringIds.title_newspapers));
            drawerManager.selectMenu(99026);
         } else if (text.equals(getResources().getString(ResourceIds.StringIds.tab_audio))) {
            setTitleText(getString(ResourceIds.StringIds.title_audio));
            drawerManager.selectMenu(99027);
         }
         drawerManager.updateSelection();
         tabPager.showTab(text, tag);
         if (footerMenuEnabled) {
            setTitleFromTab(text);
            footerMenu().animateFooterIn();
         }
         // onTabSelected is called only when the library tab is current and its fragment exists,
         // so hidden fragments are not told about subtab changes.
         if (ServiceRegistry.getInstance().getSession().isLoggedIn() && isFragmentShown(getResources().getString(ResourceIds.StringIds.tab_library))) {
            Fragment libraryTab = findFragment(getResources().getString(ResourceIds.StringIds.tab_library));
            if (libraryTab != null && libraryTab instanceof LibraryShelfFragment) {
               ((LibraryShelfFragment) libraryTab).onTabSelected(tag);
            }
         }
      }
   }

   /**
    * True only when the tag is the pager's current tab and a fragment with that tag exists.
    */
   private boolean isFragmentShown(String tag) {
      boolean isVisible = false;
      if (getCurrentTabTag() != null) {
         FragmentManager manager = getSupportFragmentManager();
         if (tag.equals(getCurrentTabTag()) && manager.findFragmentByTag(tag) != null) {
            isVisible = true;
         }
      }
      return isVisible;
   }

   /**
    * A null tag gives null even though the lookup still runs.
    */
   private Fragment findFragment(String tag) {
      Fragment tab = getSupportFragmentManager().findFragmentByTag(tag);
      return tag == null ? null : tab;
   }

   private String getCurrentTabTag() {
      return tabPager.getCurrentTabName();
   }

   /**
    * Reads and sets RanBefore in the activity's own preferences, so it returns true exactly once
    * per install.
    */
   private boolean isFirstRun() {
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      boolean ranBefore = sp.getBoolean("RanBefore", false);
      if (!ranBefore) {
         SharedPreferences.Editor editor = sp.edit();
         editor.putBoolean("RanBefore", true);
         editor.commit();
      }
      return !ranBefore;
   }

   public static FooterMenuController footerMenu() {
      return FooterMenuController.getInstance();
   }

   /**
    * Maps a tab name to its footer title, and tabs with no footer entry leave the footer selection
    * unchanged.
    */
   private void setTitleFromTab(String tag) {
      String title = "";
      if (tag.equals(getString(ResourceIds.StringIds.tab_library))) {
         title = getString(ResourceIds.StringIds.footer_library);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_top_charts))) {
         title = getString(ResourceIds.StringIds.footer_top_charts);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_promotion))) {
         title = getString(ResourceIds.StringIds.footer_promotion);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_books))) {
         title = getString(FooterMenuController.titleStringIds[0]);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_magazines))) {
         title = getString(FooterMenuController.titleStringIds[1]);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_newspapers))) {
         title = getString(FooterMenuController.titleStringIds[2]);
      } else if (tag.equals(getString(ResourceIds.StringIds.tab_audio))) {
         title = getString(FooterMenuController.titleStringIds[3]);
      }
      if (!title.isEmpty()) {
         footerMenu().selectTab(title);
      }
   }

   /**
    * Splits a deep link into its query parameters for trackDeepLink. For example, x?a=1&b=2&c
    * gives a=1 as the first parameter and a list of b=2 and c with an empty value.
    */
   private void parseQueryParams(String url) {
      if (url != null && !url.isEmpty()) {
         queryParams.clear();
         if (url.contains("?")) {
            // Without "&" there is one parameter and an empty list. Without "?" the link is
            // tracked with null key and value.
            if (url.contains("&")) {
               QueryParam param = parseFirstParam(url);
               parseMoreParams(url);
               getTracker().trackDeepLink(url, param.getKey(), param.getValue(), queryParams);
            } else {
               QueryParam param = parseFirstParam(url);
               ArrayList<QueryParam> noParams = new ArrayList<QueryParam>();
               getTracker().trackDeepLink(url, param.getKey(), param.getValue(), noParams);
            }
         } else {
            ArrayList<QueryParam> noParams = new ArrayList<QueryParam>();
            getTracker().trackDeepLink(url, null, null, noParams);
         }
      }
   }

   /**
    * Each call parses the text after the first "&" and recurses while another "&" remains. For
    * "a=1&b=2&c" it adds b=2, then recurses with "c", which becomes key c with an empty value.
    */
   private void parseMoreParams(String url) {
      String rest = url.substring(url.indexOf("&") + 1);
      QueryParam param = parseParam(rest, "=");
      queryParams.add(param);
      if (rest.contains("&")) {
         parseMoreParams(rest);
      }
   }

   /**
    * The first parameter starts after the first "?". parseParam stops its value at the next "&".
    */
   private QueryParam parseFirstParam(String url) {
      return parseParam(url.substring(url.indexOf("?") + 1), "=");
   }

   /**
    * Reads one key and value up to the next "&". For "a=1&b=2", "=" is at 1 and "&" at 3, so the
    * key is "a" and the value is substring(2, 3), "1". Null or empty input gives an empty
    * QueryParam.
    */
   private QueryParam parseParam(String str, String divider) {
      QueryParam param = new QueryParam();
      if (str != null && !str.isEmpty()) {
         int indexDivider = str.indexOf(divider);
         // a parameter without a divider is all key, with an empty value
         if (indexDivider < 0 || (str.contains("&") && indexDivider > str.indexOf("&"))) {
            // For example, "flag&b=2" has "=" after "&", so it becomes "flag=" and parses as key
            // "flag" with an empty value.
            str = (str.contains("&") ? str.substring(0, str.indexOf("&")) : str) + divider;
            indexDivider = str.length() - 1;
         }
         param.setKey(str.substring(0, indexDivider));
         if (str.contains("&")) {
            param.setValue(str.substring(indexDivider + 1, str.indexOf("&")));
         } else {
            param.setValue(str.substring(indexDivider + 1));
         }
      }
      return param;
   }

   /**
    * Hooks StorageManager's cleaner into the screen: a changed library refreshes the shelves on
    * the UI thread, and a deleted item loses its preference keys and, unless its type is 2, its
    * code in the saved collection.
    */
   private void initStorageManager() {
      StorageManager.init(this, new StorageCleaner.DeleteCallback() {
         @Override
         public void onLibraryChanged() {
            FragmentTabs.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  FragmentTabs.this.refreshLibrary(true);
               }
            });
         }

         @Override
         public void onItemDeleted(UsageItemTarget target) {
            SharedPreferences prefs = CommonUtils.getUserPreferences(FragmentTabs.instance,
               ServiceRegistry.getInstance().getSession().getAccount().getUserKey());
            prefs.edit().remove(target.getPinKeyCode()).commit();
            prefs.edit().remove(target.getCode()).commit();
            // The code is removed from the collection found by the item's issue type, and the
            // collection is saved so the deletion persists.
            if (target.getItemType() != 2) {
               IssueCollection store = AppContext.getInstance().getLibraryStore().getCollectionByType(target.getMagazineIssueType());
               List<String> codes = store.getIssueList().getCodes();
               if (codes.contains(target.getCode())) {
                  codes.remove(target.getCode());
               }
               store.save();
            }
         }
      });
   }

   /**
    * Handles EventBus events: a tracking-mode change updates the tracking button, and a
    * download-count change sets the badge from the event's Integer data.
    */
   @Override
   public void update(Observable observable, Object data) {
      if (data instanceof AppEvent) {
         AppEvent message = (AppEvent) data;
         if (message.getType() == AppEvent.TRACKING_MODE_CHANGED) {
            updateTrackingButtonVisibility(instance);
         } else if (message.getType() == AppEvent.DOWNLOAD_COUNT_CHANGED) {
            setDownloadBadge(((Integer) message.getData()).intValue());
         }
      }
   }
}
