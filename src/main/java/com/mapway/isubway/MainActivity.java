package com.mapway.isubway;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.mapway.isubway.onboarding.OnboardingManager;
import com.mapway.view.BottomSheetBehaviour;

import java.io.File;

import U2.ConsentFlow;
import V2.MapLoadHandler;
import adlog.AdLogFragment;
import app.callback.MultiCallbackHandler;
import app.consent.ConsentFormLoader;
import app.remotemap.SheetRecheckCoroutineKt;
import app.route.map.RouteMapFragment;
import app.station.info.StationInfoFragment;
import app.viewmodel.MainViewModel;
import app.viewmodel.MapViewModel;
import core.AppContext;
import journey.JourneyAdapter;
import journey.JourneyItem;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import migration.MigrationFragment;
import remotemaps.RemoteMapFragment;
import remotemaps.RemoteMapItem;
import routing.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: the route map, with the station and route sheets over it and the navigation
 * drawer beside it. It loads the map data from the map folder. The route sheet lists the found
 * route's legs and steps the map through them.
 */
public class MainActivity extends FragmentActivity {
    public DrawerLayout drawerLayout;
    public View drawerView;
    public BottomSheetBehaviour<View> stationSheet;
    public BottomSheetBehavior<View> routeSheet;
    public MainViewModel mainViewModel;
    public MapViewModel mapViewModel;

    /** Publishes a sheet's state to the view model; the station sheet's slide too. */
    private final class SheetState extends BottomSheetBehavior.BottomSheetCallback {
        private final MutableLiveData<Integer> state;
        private final boolean slides;

        SheetState(MutableLiveData<Integer> state, boolean slides) {
            this.state = state;
            this.slides = slides;
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            state.setValue(newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            if (!slides) return;
            mainViewModel.slideOffset().setValue(slideOffset);
            BuildersKt.launch(ViewModelKt.getViewModelScope(mainViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> SheetRecheckCoroutineKt.sheetRecheckCoroutine((RelativeLayout) bottomSheet, mainViewModel, continuation));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.instance = new AppContext(this);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.nav_view);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        mapViewModel = new ViewModelProvider(this).get(MapViewModel.class);
        stationSheet = new BottomSheetBehaviour<>(findViewById(R.id.station_sheet));
        stationSheet.addBottomSheetCallback(new SheetState(mainViewModel.getStationSheetState(), true));
        routeSheet = new BottomSheetBehavior<>(findViewById(R.id.route_sheet));
        routeSheet.addBottomSheetCallback(new SheetState(mainViewModel.getRouteSheetState(), false));
        findViewById(R.id.map_container).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != mainViewModel.getContainerHeight().getValue()) mainViewModel.getContainerHeight().setValue(b - t);
        });
        RecyclerView journeyList = findViewById(R.id.journey_list);
        journeyList.setLayoutManager(new LinearLayoutManager(this));
        mapViewModel.getRouteLiveData().observe(this, route -> journeyList.setAdapter(route == null ? null : new JourneyAdapter(journeyItems(route), route)));
        findViewById(R.id.previous_leg).setOnClickListener(v -> stepLeg(-1));
        findViewById(R.id.next_leg).setOnClickListener(v -> stepLeg(1));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, new RouteMapFragment())
                    .add(R.id.station_sheet, new StationInfoFragment()).commit();
        }
        mapViewModel.loadInitialData(this);
        mapViewModel.loadNetworkData(this);
        mapViewModel.loadAppSettings(this);
        mapViewModel.loadConfig(this);
        new MapLoadHandler(mainViewModel, "OTA").update(this);
        // the consent step: the info update reports to the handler, whose flow loads the form over this activity
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        MultiCallbackHandler consentHandler = new MultiCallbackHandler(new ConsentFlow(this, new ConsentFormLoader()), 0);
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                () -> consentHandler.onConsentFormReady(consentInformation),
                error -> consentHandler.onConsentError(new Exception(error.getMessage())));
        // on the first start the welcome pages show over the map
        OnboardingManager.getInstance().showPages(this, R.id.welcome_container);
        addDrawerEntry(R.string.nav_maps, RemoteMapFragment.class, null);
        addDrawerEntry(R.string.nav_ad_log, AdLogFragment.class, null);
        Bundle source = new Bundle();
        source.putString("source", "drawer");
        addDrawerEntry(R.string.nav_migration, MigrationFragment.class, source);
        View screen = findViewById(R.id.screen_container);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> screen.setVisibility(
                getSupportFragmentManager().findFragmentById(R.id.screen_container) == null ? View.GONE : View.VISIBLE));
        // openedMap is shared: a map is shown by the activity whose remote map list opened it, and
        // the value held before this activity existed is not shown again.
        Object opened = RemoteMapFragment.openedMap.getValue();
        RemoteMapFragment.openedMap.observe(this, map -> {
            if (map != opened && getSupportFragmentManager().findFragmentById(R.id.screen_container) instanceof RemoteMapFragment) {
                openRemoteMap(map.getFirst());
            }
        });
    }

    /** A drawer entry: a word that closes the drawer at once and shows its screen over the map (back returns). */
    private void addDrawerEntry(int word, Class<? extends Fragment> screen, Bundle args) {
        TextView entry = new TextView(this);
        entry.setText(word);
        entry.setOnClickListener(v -> {
            drawerLayout.closeDrawer(drawerView, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.screen_container, screen, args)
                    .addToBackStack(null).commit();
        });
        ((NavigationView) drawerView).k.b.addView(entry);
    }

    /** Views a remote map, cached under its address's last segment, in another app. */
    private void openRemoteMap(RemoteMapItem map) {
        File file = new File(getCacheDir(), Uri.parse(map.getMapFile()).getLastPathSegment());
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The station sheet's behaviour. */
    public BottomSheetBehaviour<View> getBehaviour() {
        return stationSheet;
    }

    public void showStation() {
        mainViewModel.getActiveSheet().setValue("station");
        routeSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        stationSheet.t(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void showRoute() {
        mainViewModel.getActiveSheet().setValue("route");
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        routeSheet.t(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** The route sheet's rows: one a leg, named by the station it starts at. */
    private static List<JourneyItem> journeyItems(Route route) {
        List<JourneyItem> items = new ArrayList<>();
        for (int i = 0; i < route.getLegCount(); i++) items.add(new JourneyItem(0, route.getLeg(i).getStartCode()));
        return items;
    }

    /** Moves the stepped-through leg by step within the route and posts it, so the map pans along it. */
    public void stepLeg(int step) {
        Route route = mapViewModel.getRouteLiveData().getValue();
        int leg = mainViewModel.getLegIndex().getValue();
        if (route == null || leg + step < 0 || leg + step >= route.getLegCount()) return;
        mainViewModel.getPreviousLegIndex().setValue(leg);
        mainViewModel.getLegIndex().setValue(leg + step);
        mainViewModel.getLegHighlight().setValue(route.getLegList().optJSONObject(leg + step));
    }

    public void hideStation() {
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
    }

    /** Hides both sheets; no sheet is active. */
    public void resetCards() {
        mainViewModel.getActiveSheet().setValue(null);
        stationSheet.t(BottomSheetBehavior.STATE_HIDDEN);
        routeSheet.t(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void clearSelection() {
        mapViewModel.resetState();
    }
}
