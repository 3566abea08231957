/*
 * Loads one JSON data file from the app's private "map" directory, on whichever thread runs it.
 * The file is picked by loadType: 0 cluster groups, 1 icons, 2 package, 3 points of interest, and
 * any other value translations. Every branch keeps the same order: locate the file with findFile,
 * call MapFiles.prepare only when isPrepared reports false, read through the matching MapFiles
 * reader, log the elapsed time, then deliver the result. Delivery goes to a view model load
 * method, to the view model's lastData field, or, for icons, to the route repository's iconData. A
 * null context or an absent file stops a branch early.
 */
package app.map.bridge;

import logging.AppLog;
import app.route.RouteLeg;
import app.viewmodel.MapViewModel;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads one of the map data files from the app's "map" directory, chosen by the load type,
 * and hands its contents to the view model.
 */
public final class MapFileLoader implements Runnable {

    /**
     * Chooses the branch in run; values outside 0 to 3, negatives included, fall to the
     * translations branch.
     */
    public final int loadType;
    /**
     * Used to open the private "map" directory and passed to every MapFiles call; when null, run
     * only writes its first debug log.
     */
    public final Context context;
    /**
     * Receives the loaded content; it is dereferenced only after a file has been found, inside the
     * try, so a null view model there ends up in the error log.
     */
    public final MapViewModel target;

    /**
     * Only stores its arguments; no file is touched until run is called, so the loader can be
     * built on one thread and run on another.
     */
    public MapFileLoader(final Context context, final MapViewModel viewModel, final int type) {
        this.loadType = type;
        this.context = context;
        this.target = viewModel;
    }

    /**
     * Each branch reads and delivers synchronously on the calling thread, so the view model
     * methods are invoked from that thread too; nothing follows the switch, so return in case 0
     * and break elsewhere end run the same way.
     */
    @Override
    public final void run() {
        MapViewModel viewModel;
        Context ctx;
        switch (this.loadType) {
            // LoadClusterGroupsFromFile
            case 0: {
                viewModel = this.target;
                ctx = this.context;
                MapLog.debug("m2.b", "LoadClusterGroupsFromFile");
                if (ctx != null) {
                    MapLog.debug("m2.b", "LoadClusterGroupsFromFile != null");
                    try {
                        final MapFiles instance = MapFiles.getInstance();
                        // getClass is called only for its side effect: it throws
                        // NullPointerException if getInstance returned null, which the catch below
                        // turns into an error log. The same pattern precedes each MapFiles call in
                        // every branch.
                        instance.getClass();
                        // The file name is given as a compiled Pattern, in which the unescaped dot
                        // matches any character; findFile may yield null, so both null and a
                        // missing file are checked.
                        final File file = MapFiles.findFile(ctx.getDir("map", Context.MODE_PRIVATE), Pattern.compile("networkGroupings.json"));
                        if (file != null && file.exists()) {
                            MapLog.debug("m2.b", "has cluster group file");
                            // The measured span covers preparation, when it runs, plus the read;
                            // for example, start 1000 and end 1250 log Time: 250.
                            final long startTime = System.currentTimeMillis();
                            final MapFiles checkInstance = MapFiles.getInstance();
                            checkInstance.getClass();
                            // prepare is skipped whenever isPrepared already returns true, so
                            // repeated loads pay for it only while that check fails.
                            if (!MapFiles.isPrepared(ctx)) {
                                final MapFiles prepareInstance = MapFiles.getInstance();
                                prepareInstance.getClass();
                                MapFiles.prepare(ctx);
                            }
                            final MapFiles readInstance = MapFiles.getInstance();
                            readInstance.getClass();
                            final String clusterGroups = MapFiles.readClusterGroups(ctx);
                            final long endTime = System.currentTimeMillis();
                            MapLog.debug("m2.b", "Start: " + startTime);
                            MapLog.debug("m2.b", "End: " + endTime);
                            MapLog.debug("m2.b", "Time: " + (endTime - startTime));

                            // The string returned by readClusterGroups is passed on as is, on the
                            // thread running this loader.
                            viewModel.loadClusterGroups(clusterGroups);
                        }
                    } catch (final Exception ex) {
                        // Any exception from lookup, preparation, reading or delivery is caught
                        // here; the load is abandoned, with no retry.
                        MapLog.error("m2.b", "Error opening ClusterGroups [" + ex.getMessage() + "]");
                        ex.printStackTrace();
                    }
                }

                return;
            }

            // LoadIconsFromFile
            case 1: {
                viewModel = this.target;
                ctx = this.context;
                MapLog.debug("I1.f", "LoadIconsFromFile");
                if (ctx != null) {
                    try {
                        MapFiles.getInstance().getClass();
                        final File file = MapFiles.findFile(ctx.getDir("map", Context.MODE_PRIVATE), Pattern.compile("icons.json"));
                        if (file != null && file.exists()) {
                            final long startTime = System.currentTimeMillis();
                            MapFiles.getInstance().getClass();
                            if (!MapFiles.isPrepared(ctx)) {
                                MapFiles.getInstance().getClass();
                                MapFiles.prepare(ctx);
                            }
                            MapFiles.getInstance().getClass();
                            final String content = MapFiles.readIcons(ctx);
                            final long endTime = System.currentTimeMillis();
                            MapLog.debug("I1.f", "Start: " + startTime);
                            MapLog.debug("I1.f", "End: " + endTime);
                            MapLog.debug("I1.f", "Time: " + (endTime - startTime));

                            // Icon data goes to the route repository held by the view model rather
                            // than to the view model itself; getClass below turns a null
                            // repository into a NullPointerException caught by the outer catch.
                            final RouteLeg routeRepository = viewModel.getRouteRepository_();
                            routeRepository.getClass();
                            // A null read leaves iconData unchanged.
                            if (content != null) {
                                try {
                                    JSONObject json = new JSONObject(content);
                                    // Only an object with both keys replaces iconData; for example
                                    // {"icons":{}} alone is parsed and then ignored.
                                    if (json.has("services") && json.has("icons")) {
                                        AppLog.debug("e", "icon data set");
                                        routeRepository.iconData = json;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        MapLog.error("I1.f", "Error reading Icons [" + ex.getMessage() + "]");
                        ex.printStackTrace();
                    }
                }
                break;
            }

            // LoadPackageFromFile
            case 2: {
                viewModel = this.target;
                ctx = this.context;
                MapLog.debug("I1.f", "LoadPackageFromFile");
                if (ctx != null) {
                    try {
                        MapFiles.getInstance().getClass();
                        File file = MapFiles.findFile(ctx.getDir("map", Context.MODE_PRIVATE), Pattern.compile("package.json"));
                        if (file != null && file.exists()) {
                            MapLog.debug("I1.f", "has ppackage file");
                            long startTime = System.currentTimeMillis();
                            MapFiles.getInstance().getClass();
                            if (!MapFiles.isPrepared(ctx)) {
                                MapFiles.getInstance().getClass();
                                MapFiles.prepare(ctx);
                            }
                            MapFiles.getInstance().getClass();
                            String packageData = MapFiles.readPackage(ctx);
                            long endTime = System.currentTimeMillis();
                            MapLog.debug("I1.f", "Start: " + startTime);
                            MapLog.debug("I1.f", "End: " + endTime);
                            MapLog.debug("I1.f", "Time: " + (endTime - startTime));
                            // The whole package content is written into this debug message.
                            AppLog.debug("c", "package data loaded [" + packageData + "]");
                            // Stored straight into the view model's lastData field rather than
                            // through a load method, so no view model method runs for the package
                            // data.
                            viewModel.lastData = packageData;
                        }
                    } catch (final Exception ex) {
                        MapLog.error("I1.f", "Error reading Package [" + ex.getMessage() + "]");
                        ex.printStackTrace();
                    }
                }
                break;
            }

            // LoadPoisFromFile
            case 3: {
                viewModel = this.target;
                ctx = this.context;
                MapLog.debug("Y0.e", "LoadPoisFromFile");
                if (ctx != null) {
                    try {
                        MapFiles.getInstance().getClass();
                        final File file = MapFiles.findFile(ctx.getDir("map", Context.MODE_PRIVATE), Pattern.compile("pois.json"));
                        if (file != null && file.exists()) {
                            MapLog.debug("Y0.e", "has poi file");
                            final long startTime = System.currentTimeMillis();
                            MapFiles.getInstance().getClass();
                            if (!MapFiles.isPrepared(ctx)) {
                                MapFiles.getInstance().getClass();
                                MapFiles.prepare(ctx);
                            }
                            MapFiles.getInstance().getClass();
                            final String pois = MapFiles.readPois(ctx);
                            final long endTime = System.currentTimeMillis();
                            MapLog.debug("Y0.e", "Start: " + startTime);
                            MapLog.debug("Y0.e", "End: " + endTime);
                            MapLog.debug("Y0.e", "Time: " + (endTime - startTime));
                            // Points of interest reach the view model through loadPoiData on the
                            // calling thread, with no null check on the read result.
                            viewModel.loadPoiData(pois);
                        }
                    } catch (Exception e) {
                        MapLog.error("Y0.e", "Error reading POIS [" + e.getMessage() + "]");
                        e.printStackTrace();
                    }
                }
                break;
            }

            // LoadTranslationsFromFile
            default: {
                // Reached for every loadType other than 0 to 3.
                viewModel = this.target;
                ctx = this.context;
                MapLog.debug("g4.c", "LoadTranslationsFromFile");
                if (ctx != null) {
                    try {
                        MapFiles.getInstance().getClass();
                        final File file = MapFiles.findFile(ctx.getDir("map", Context.MODE_PRIVATE), Pattern.compile("translations.json"));
                        if (file != null && file.exists()) {
                            MapLog.debug("g4.c", "has translation file");
                            final long startTime = System.currentTimeMillis();
                            MapFiles.getInstance().getClass();
                            if (!MapFiles.isPrepared(ctx)) {
                                MapFiles.getInstance().getClass();
                                MapFiles.prepare(ctx);
                            }
                            MapFiles.getInstance().getClass();
                            final String translations = MapFiles.readTranslations(ctx);
                            final long endTime = System.currentTimeMillis();
                            MapLog.debug("g4.c", "Start: " + startTime);
                            MapLog.debug("g4.c", "End: " + endTime);
                            MapLog.debug("g4.c", "Time: " + (endTime - startTime));
                            viewModel.loadTranslations(translations);
                        }
                    } catch (final Exception ex) {
                        MapLog.error("g4.c", "Error opening Translations [" + ex.getMessage() + "]");
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
    }
}
