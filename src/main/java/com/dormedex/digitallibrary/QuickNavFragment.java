/*
 * Builds a quick-navigation panel of linked spinners for picking a location: Chumash volume,
 * chapter and verse; Mishnah tractate, chapter and mishnah; tractate amudim or chapters; and two
 * lists of daily-study entries. Each choice then opens the matching page, or a store page when the
 * library has none. Selections pass through LiveData in QuickNavViewModel, and each observer
 * rebuilds the next spinner, so volume → chapter → verse and tractate → chapter → mishnah cascade.
 * Lists are built off the main thread with RxJava Singles, cached in the view model and bound on
 * the main thread. The open page's file name seeds pending fields that preselect the cascades once
 * their lists arrive, and four cached preferences drive language, sort order, the sort_by flag and
 * the view mode.
 */
package com.dormedex.digitallibrary;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.rx.CachedValue;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import app.data.AppState;
import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LanguageSettings;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import app.data.LibraryIndex;
import app.ui.binding.SettingsPanelBinding;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.form.Option;
import app.prefs.IntPreference;
import app.prefs.PrefString;
import app.navigation.BaseDialogFragment.DisplayMode;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.OptionalCompat;
import R.Triple;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class QuickNavFragment extends AppFragment {

    /**
     * Drop-down rows are inflated from itemLayout, or doubleLineLayout for adapters in mode 2 or
     * 3. The closed spinner view uses the resources whose names end in drop_down.
     */
    int itemLayout = R.layout.item_quick_nav;

    int dropDownLayout = R.layout.item_quick_nav_drop_down;

    int doubleLineLayout = R.layout.item_quick_nav_double_line;

    int doubleLineDropDownLayout = R.layout.item_quick_nav_double_line_drop_down;

    /**
     * Used only by OptionAdapter for the closed spinner view of the language choosers.
     */
    int spinnerLayout = R.layout.item_quick_nav_spinner;

    /**
     * Caches the loaded lists and carries every selection between spinners. It is obtained in
     * onActivityCreated, so nothing may read it before that.
     */
    QuickNavViewModel viewModel;

    /**
     * Tractate names shown in spinner15. onSortModeChanged replaces the array and sorts it in name
     * mode. TractateOrderAdapter and the spinner15 listener both index into this same array by
     * position.
     */
    private String[] tractateNames;

    /**
     * Calculator set to today's Hebrew date in onActivityCreated. It supplies tractate names, page
     * counts, start dafs and codes, and holds the flag that onLanguageToggled turns on and off.
     */
    private DafYomiCalculator settings;

    /**
     * Last value delivered by the sort preference. It is compared with the sort_name string to
     * choose ordering by name or by number.
     */
    private String sortMode;

    /**
     * Last display-language value: "english", "hebrew" or "both". Every adapter reads it at bind
     * time to pick text and direction, and name sorting reads it to pick the Hebrew or English
     * name field.
     */
    private String displayMode2;

    ChapterAdapter verseAdapter, halachaAdapter;

    DafAdapter dafAdapter;

    private TractateAdapter tractateAdapter, mishnahAdapter, tractateChapterAdapter;

    private TractateOrderAdapter tractateOrderAdapter;

    private SectionAdapter volumeAdapter, chapterAdapter, verseListAdapter;

    SettingsPanelBinding binding;

    private DateAdapter todayAdapter, calendarAdapter;

    /**
     * Chapter and mishnah numbers parsed from the open page, waiting to be selected once their
     * lists load; -1 means nothing is pending. As int fields they start at 0, not -1, so the first
     * pass through loadTractateChapters still takes the matching branch before it resets them to
     * -1.
     */
    private int pendingChapter, pendingMishnah;

    /**
     * String counterparts for the Chumash cascade. loadVolumeSelection fills them from the open
     * page, and loadChapters and loadVerses clear them after use.
     */
    private String pendingVolume, pendingChapterName, pendingVerseId;

    /**
     * Tractate name last passed to loadChapterList. onFilterModeChanged compares it with the
     * current selection to decide whether chapter mode needs a reload.
     */
    private String lastTractate;

    /**
     * Values found for the open page by updateCurrentChapterInfo. The spinner15 listener clears
     * them on a tractate change, and loadHalachaRecords returns an empty result while
     * currentChapter is set.
     */
    String currentChapter, currentHalacha;

    String currentDaf;

    /**
     * Set by loadDafs from the last non-null tractate it received. loadFirstPageSelection reads it
     * when converting a page name to a spinner index.
     */
    private boolean isTamid;

    /**
     * View mode 0, 1 or 2 (daf, chapter or mishnah buttons). onFilterModeChanged stores it only
     * while the calculator's flag is on, and loadDafs and onOpenTractateClicked branch on it.
     */
    private int mode;

    /**
     * Sets presentation only. Views, view model and data are set up later, in onCreateView and
     * onActivityCreated.
     */
    public QuickNavFragment() {
        setDisplayMode(DisplayMode.FULLSCREEN_IF_PHONE);
        setStyleRes(R.style.TractateSelector);
        setThemeRes(R.style.DailyLearning);
    }

    /**
     * Builds the unique, sorted volume list on an IO thread, then on the main thread installs it
     * in spinner1 and starts loadVolumeSelection. The subscription is registered through
     * addDisposable so the fragment can cancel it.
     */
    private void loadVolumes(String volumeNumber, String sortOrder) {
        Single.fromCallable(() -> loadVolumeList(volumeNumber, sortOrder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(ArrayList volumeList) {
                        // Stored before loadVolumeSelection runs, because that method finds the
                        // pending volume by index in this list, which must match the order the
                        // spinner shows.
                        viewModel.volumeList = volumeList;
                        volumeAdapter = new SectionAdapter(activity, volumeList, 1);

                        binding.spinner1.setAdapter(volumeAdapter);
                        binding.spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                HashMap selectedItem = (HashMap) volumeAdapter.getItem(position);
                                if (selectedItem == null) {
                                    return;
                                }

                                String selectedItemId = (String) selectedItem.get("volumenbr");
                                // Writing the filter only when it differs keeps a repeated
                                // callback for the same volume from rebuilding the chapter and
                                // verse spinners.
                                QuickNavFragment.this.setIfChanged(viewModel.volumeFilter, selectedItemId);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        loadVolumeSelection();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((ArrayList) result);
                    }
                });
    }

    /**
     * Runs on the IO thread. The full Chumash sequence is fetched once and cached in the view
     * model. Each call filters by volume number when one is given, keeps the first record per
     * "volumenbr", and sorts either by the volume name field or by volume number.
     */
    private ArrayList loadVolumeList(String volumeNumber, String sortOrder) {
        if (viewModel.volumeSourceList == null) {
            viewModel.volumeSourceList = LearningPlanHelper.getInstance(getContext(), null).getChumashSequence();
        }

        ArrayList volumeList = viewModel.volumeSourceList;
        if (volumeNumber != null) {
            volumeList = CollectionUtils.filter(volumeList, obj -> matchesVolumeNumber(volumeNumber, (HashMap) obj));
        }

        // Keeps only the first record for each volume number, so spinner rows stand for volumes
        // rather than for individual verses.
        ArrayList<HashMap> uniqueList = new ArrayList<>();
        ArrayList seenKeys = new ArrayList();
        for (Object entry : volumeList) {
            HashMap map = (HashMap) entry;
            String key = (String) map.get("volumenbr");
            if (!seenKeys.contains(key)) {
                uniqueList.add(map);
                seenKeys.add(key);
            }
        }

        // In name mode, a Hebrew display sorts on "volumeorig" and any other display on "volume".
        // Otherwise numbers are compared as integers, so "10" follows "9" instead of "1".
        if (AppUtils.safeEquals(sortOrder, activity.getString(R.string.sort_name))) {
            String sortField = AppUtils.safeEquals(displayMode2, "hebrew") ? "volumeorig" : "volume";
            Collections.sort(uniqueList, (a, b) -> compareByFieldName(sortField, a, b));
        } else {
            Collections.sort(uniqueList, (a, b) -> compareVolumeNumber("volumenbr", a, b));
        }
        return uniqueList;
    }

    /**
     * Works out on an IO thread which volume, chapter and verse the open page points to, then
     * selects that volume in spinner1. The chapter and verse are kept in pending fields for
     * loadChapters and loadVerses.
     */
    private void loadVolumeSelection() {
        Single.fromCallable(this::parseFileAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(OptionalCompat optionalCompat) {
                        int selectedIndex = 0;
                        if (optionalCompat.isPresent()) {
                            Triple triple = (Triple) optionalCompat.get();
                            pendingVolume = (String) triple.first;
                            pendingChapterName = (String) triple.second;
                            pendingVerseId = (String) triple.third;

                            // A missing volume number or a failed match falls back to the first
                            // row.
                            selectedIndex = CollectionUtils.indexOfMatch(viewModel.volumeList, obj -> {
                                String str = (String) ((HashMap) obj).get("volumenbr");
                                return pendingVolume != null && pendingVolume.equals(str);
                            });
                            if (selectedIndex == -1) {
                                selectedIndex = 0;
                            }
                        }

                        // The false argument turns off the selection animation.
                        binding.spinner1.setSelection(selectedIndex, false);
                        // Index 0 may already be the selected position, in which case the spinner
                        // would not fire its listener. The filter is therefore set directly so
                        // that the chapter list still loads. With no Chumash data there is nothing
                        // to select.
                        if (selectedIndex == 0 && !viewModel.volumeList.isEmpty()) {
                            setIfChanged(viewModel.volumeFilter,
                                    (String) ((HashMap) viewModel.volumeList.get(0)).get("volumenbr"));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((OptionalCompat) result);
                    }
                });
    }

    /**
     * Observer of volumeFilter. It filters the cached sequence by volume, keeps one record per
     * "chapter" in source order and installs spinner2. It then selects the pending chapter name,
     * or else the first chapter. It reads volumeSourceList directly, so loadVolumeList must
     * already have filled it.
     */
    private void loadChapters(String volumeNumber) {
        ArrayList volumeList = viewModel.volumeSourceList;
        if (volumeNumber != null) {
            volumeList = CollectionUtils.filter(volumeList, obj -> matchesVolumeNumberAlt(volumeNumber, (HashMap) obj));
        }

        ArrayList chapterList = new ArrayList();
        ArrayList chapterNames = new ArrayList();
        for (Object item : volumeList) {
            String chapterKey = (String) ((HashMap) item).get("chapter");
            if (!chapterNames.contains(chapterKey)) {
                chapterList.add(item);
                chapterNames.add(chapterKey);
            }
        }

        chapterAdapter = new SectionAdapter(activity, chapterList, 2);
        binding.spinner2.setAdapter(chapterAdapter);
        binding.spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap selectedItem = (HashMap) chapterAdapter.getItem(position);
                if (selectedItem != null) {
                    String selectedChapter = (String) selectedItem.get("chapter");
                    QuickNavFragment.this.setIfChanged(viewModel.chapterFilter, selectedChapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // When a chapter is pending, it is cleared just before it is selected. While it is set,
        // loadVerses skips its work.
        if (pendingChapterName != null) {
            int selectedIndex = CollectionUtils.indexOfMatch(chapterList, obj -> {
                String str = (String) ((HashMap) obj).get("chapter");
                return str != null && str.equals(pendingChapterName);
            });
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            pendingChapterName = null;
            binding.spinner2.setSelection(selectedIndex, false);
            // As in loadVolumeSelection, position 0 may not fire the listener, so the filter is
            // written directly.
            if (selectedIndex == 0) {
                setIfChanged(viewModel.chapterFilter, (String) ((HashMap) chapterList.get(0)).get("chapter"));
            }
        } else {
            // With nothing pending, the first chapter becomes the filter, which in turn triggers
            // loadVerses.
            setIfChanged(viewModel.chapterFilter, (String) ((HashMap) chapterList.get(0)).get("chapter"));
        }
    }

    /**
     * Observer of chapterFilter. It filters by the current volume and the given chapter, builds a
     * verse id for each record and keeps one record per id. It then installs spinner3 and
     * publishes one verse into verseSelection.
     */
    private void loadVerses(String chapter) {

        // Returns until loadChapters has used up the pending chapter name, so no verse list is
        // built for a chapter value published before the pending one is applied.
        if (pendingChapterName != null) {
            return;
        }

        ArrayList verseList = viewModel.volumeSourceList;
        String volume = (String) viewModel.volumeFilter.getValue();
        if (volume != null) {
            verseList = CollectionUtils.filter(verseList, obj -> matchesVolumeFilter(volume, (HashMap) obj));
        }

        if (chapter != null) {
            verseList = CollectionUtils.filter(verseList, obj -> matchesChapterName(chapter, (HashMap) obj));
        }

        ArrayList updatedList = new ArrayList();
        ArrayList verseIds = new ArrayList();
        for (Object item : verseList) {
            HashMap<String, Object> record = (HashMap<String, Object>) item;
            String fileName = (String) record.get("file");
            if (fileName == null) {
                fileName = "";
            }
            // Worked: file "chu-a-b.xml" with verse "7" gives "tan-a-b-s-7", and a missing file
            // gives "-s-7". The id is later matched against pendingVerseId and passed to the
            // opener as an anchor.
            String verseId = String.format("%s-s-%s", fileName.replace(".xml", "").replace("chu-", "tan-"), record.get("verse"));

            if (!verseIds.contains(verseId)) {
                // The id is written into the cached record itself, so records in volumeSourceList
                // carry "verse_id" once their chapter has been shown.
                record.put("verse_id", verseId);
                updatedList.add(item);
                verseIds.add(verseId);
            }
        }

        verseListAdapter = new SectionAdapter(activity, updatedList, 3);
        binding.spinner3.setAdapter(verseListAdapter);
        binding.spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap selectedItem = (HashMap) verseListAdapter.getItem(position);
                if (selectedItem != null) {
                    viewModel.verseSelection.setValue(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (pendingVerseId != null) {
            int matchedIndex = CollectionUtils.indexOfMatch(updatedList, obj -> {
                String str = (String) ((HashMap) obj).get("verse_id");
                return str != null && str.equals(pendingVerseId);
            });
            if (matchedIndex == -1) {
                matchedIndex = 0;
            }

            binding.spinner3.setSelection(matchedIndex, false);
            // Same position-0 handling as the other spinners: the selection is published directly,
            // since the listener may not fire.
            if (matchedIndex == 0) {
                viewModel.verseSelection.setValue((HashMap) updatedList.get(0));
            }
            pendingVerseId = null;
        } else {
            viewModel.verseSelection.setValue((HashMap) updatedList.get(0));
        }
    }

    /**
     * Observer of tractateSelection. It filters the Mishnah sequence by tractate key, keeps one
     * record per "Chapter" and installs spinner6. It then selects the pending chapter number, or
     * else the first chapter.
     */
    private void loadTractateChapters(String tractateKey) {
        ArrayList tractateChapterList = viewModel.tractateChapterList;
        if (tractateKey != null) {
            tractateChapterList = CollectionUtils.filter(tractateChapterList,
                    obj -> matchesTractateKeyValueAlt(tractateKey, (HashMap) obj));
        }

        ArrayList uniqueList = new ArrayList();
        ArrayList seenKeys = new ArrayList();
        for (Object entry : tractateChapterList) {
            String chapter = (String) ((HashMap<String, Object>) entry).get("Chapter");
            if (!seenKeys.contains(chapter)) {
                uniqueList.add(entry);
                seenKeys.add(chapter);
            }
        }

        tractateChapterAdapter = new TractateAdapter(activity, uniqueList, 2);
        binding.spinner6.setAdapter(tractateChapterAdapter);
        binding.spinner6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap selectedItem = (HashMap) tractateChapterAdapter.getItem(position);
                if (selectedItem != null) {
                    String selectedValue = (String) selectedItem.get("Chapter");
                    viewModel.chapterSelection.setValue(selectedValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Chapter strings are parsed to int, so "03" in the data matches a pending 3 taken from
        // the file name.
        if (pendingChapter != -1) {
            int matchedIndex = CollectionUtils.indexOfMatch(uniqueList, obj -> {
                String chapterStr = (String) ((HashMap) obj).get("Chapter");
                int chapterVal = AppUtil.parseIntOrDefault(chapterStr);
                return chapterVal != -1 && pendingChapter == chapterVal;
            });
            if (matchedIndex == -1) {
                matchedIndex = 0;
            }

            binding.spinner6.setSelection(matchedIndex, false);
            if (matchedIndex == 0) {
                viewModel.chapterSelection.setValue((String) ((HashMap) uniqueList.get(0)).get("Chapter"));
            }
            // The reset comes after the direct chapterSelection write. LiveData.setValue calls
            // active observers at once, so a loadMishnayot run from that write still sees the
            // chapter pending and returns.
            pendingChapter = -1;
        } else {
            viewModel.chapterSelection.setValue((String) ((HashMap) uniqueList.get(0)).get("Chapter"));
        }
    }

    /**
     * Observer of chapterSelection. It filters by tractate key and chapter, keeps one record per
     * "fileName" and installs spinner8. It then publishes the pending mishnah's file, or the first
     * file, into fileSelection.
     */
    private void loadMishnayot(String chapter) {
        // Returns while a chapter is still pending, so no mishnah list is built until
        // loadTractateChapters has settled the chapter.
        if (pendingChapter != -1) {
            return;
        }

        ArrayList mishnahList = viewModel.tractateChapterList;
        String tractateKey = (String) viewModel.tractateSelection.getValue();
        if (tractateKey != null) {
            mishnahList = CollectionUtils.filter(mishnahList, obj -> matchesTractateKeyValue(tractateKey, (HashMap) obj));
        }

        if (chapter != null) {
            mishnahList = CollectionUtils.filter(mishnahList, obj -> matchesChapterValue(chapter, (HashMap) obj));
        }

        ArrayList uniqueList = new ArrayList();
        ArrayList seenFiles = new ArrayList();
        for (Object entry : mishnahList) {
            String fileName = (String) ((HashMap) entry).get("fileName");
            if (!seenFiles.contains(fileName)) {
                uniqueList.add(entry);
                seenFiles.add(fileName);
            }
        }

        mishnahAdapter = new TractateAdapter(activity, uniqueList, 3);
        binding.spinner8.setAdapter(mishnahAdapter);
        binding.spinner8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap selectedItem = (HashMap) mishnahAdapter.getItem(position);
                if (selectedItem != null) {
                    viewModel.fileSelection.setValue((String) selectedItem.get("fileName"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (pendingMishnah != -1) {
            int matchedIndex = CollectionUtils.indexOfMatch(uniqueList, obj -> {
                // Parsed as int like chapters, so "05" matches a pending 5.
                int mishnahVal = AppUtil.parseIntOrDefault((String) ((HashMap) obj).get("Mishnah"));
                return mishnahVal != -1 && mishnahVal == pendingMishnah;
            });
            if (matchedIndex == -1) {
                matchedIndex = 0;
            }

            binding.spinner8.setSelection(matchedIndex, false);
            if (matchedIndex == 0) {
                viewModel.fileSelection.setValue((String) ((HashMap) uniqueList.get(0)).get("fileName"));
            }
            pendingMishnah = -1;
        } else {
            viewModel.fileSelection.setValue((String) ((HashMap) uniqueList.get(0)).get("fileName"));
        }
    }

    /**
     * IO-thread counterpart of loadVolumeList for the Mishnah data. It fetches the sequence once
     * into tractateChapterList, filters by "sedar_key" when given, keeps one record per
     * "tractate_key", then sorts by name or by numeric key.
     */
    private ArrayList loadTractateList(String sedarKey, String sortOrder) {
        if (viewModel.tractateChapterList == null) {
            viewModel.tractateChapterList = LearningPlanHelper.getInstance(getContext(), null).getMishnahSequence();
        }

        ArrayList tractateList = viewModel.tractateChapterList;
        if (sedarKey != null) {
            tractateList = CollectionUtils.filter(tractateList, obj -> matchesSedarKey(sedarKey, (HashMap) obj));
        }

        ArrayList<HashMap> uniqueList = new ArrayList<>();
        ArrayList seenKeys = new ArrayList();
        for (Object entry : tractateList) {
            HashMap map = (HashMap) entry;
            String key = (String) map.get("tractate_key");
            if (!seenKeys.contains(key)) {
                uniqueList.add(map);
                seenKeys.add(key);
            }
        }

        if (AppUtils.safeEquals(sortOrder, activity.getString(R.string.sort_name))) {
            // Name mode compares the Hebrew names when the display is Hebrew, and the English
            // names otherwise.
            String sortField = AppUtils.safeEquals(displayMode2, "hebrew") ? "tractate_name_heb" : "tractate_name";
            Collections.sort(uniqueList, (a, b) -> compareByField(sortField, a, b));
        } else {
            Collections.sort(uniqueList, (a, b) -> compareTractateKeys("tractate_key", a, b));
        }
        return uniqueList;
    }

    /**
     * Parses tractate, chapter and mishnah numbers from the open page on an IO thread and stores
     * chapter and mishnah as pending. It then selects the tractate in spinner9, so it must run
     * after loadTractates has stored tractateList.
     */
    private void selectTractateAndMishnah() {
        Single.fromCallable(this::parseFileAddressWithMishnah)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(OptionalCompat optionalCompat) {
                        int selectedIndex = 0;
                        if (optionalCompat.isPresent()) {
                            Triple triple = (Triple) optionalCompat.get();
                            // Each part is parsed to int, so "02" and "2" match the same tractate
                            // key.
                            int tractateId = AppUtil.parseIntOrDefault((String) triple.first);
                            int chapterNum = AppUtil.parseIntOrDefault((String) triple.second);
                            int mishnaNum = AppUtil.parseIntOrDefault((String) triple.third);
                            pendingChapter = chapterNum;
                            pendingMishnah = mishnaNum;

                            selectedIndex = CollectionUtils.indexOfMatch(viewModel.tractateList, obj -> {
                                String str = (String) ((HashMap) obj).get("tractate_key");
                                int val = AppUtil.parseIntOrDefault(str);
                                return val != -1 && val == tractateId;
                            });
                            if (selectedIndex == -1) {
                                selectedIndex = 0;
                            }
                        }

                        binding.spinner9.setSelection(selectedIndex, false);
                        if (selectedIndex == 0) {
                            // The fallback reads index 0 of the sorted tractateList the spinner
                            // shows.
                            viewModel.tractateSelection.setValue((String) ((HashMap) viewModel.tractateList.get(0)).get("tractate_key"));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((OptionalCompat) result);
                    }
                });
    }

    /**
     * Builds the tractate list off the main thread and installs it in spinner9. It then starts
     * loadTodayAdapter and selectTractateAndMishnah, in that order.
     */
    private void loadTractates(String sedarKey, String sortOrder) {
        Single.fromCallable(() -> loadTractateList(sedarKey, sortOrder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(ArrayList tractateList) {
                        // Stored before selectTractateAndMishnah runs, so its index lookup and
                        // fallback read the same list the spinner shows.
                        viewModel.tractateList = tractateList;

                        tractateAdapter = new TractateAdapter(activity, tractateList, 1);
                        binding.spinner9.setAdapter(tractateAdapter);
                        binding.spinner9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                HashMap selectedItem = (HashMap) tractateAdapter.getItem(position);
                                if (selectedItem != null) {
                                    String selectedId = (String) selectedItem.get("tractate_key");
                                    viewModel.tractateSelection.setValue(selectedId);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        loadTodayAdapter();
                        selectTractateAndMishnah();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((ArrayList) result);
                    }
                });
    }

    /**
     * Puts the fifteen-day list from buildCalendarEntries into spinner10 and selects the entry
     * flagged as today. With no such entry the spinner keeps its default position.
     */
    public void loadTodayAdapter() {
        Single.fromCallable(this::buildCalendarEntries)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(ArrayList uniqueList) {
                        todayAdapter = new DateAdapter(activity, R.layout.item_quick_nav, uniqueList);

                        int todayIndex = CollectionUtils.indexOfMatch(uniqueList,
                                obj -> AppUtils.safeEquals(((HashMap) obj).get("isToday"), "true"));

                        binding.spinner10.setAdapter(todayAdapter);
                        if (todayIndex >= 0) {
                            binding.spinner10.setSelection(todayIndex, false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((ArrayList) result);
                    }
                });
    }

    /**
     * Same as loadTodayAdapter, but with buildHebrewDayEntries and spinner5. onLanguageToggled
     * calls it again because those entries depend on the sort_by flag.
     */
    public void loadCalendarAdapter() {
        Single.fromCallable(this::buildHebrewDayEntries)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(ArrayList uniqueList) {
                        calendarAdapter = new DateAdapter(activity, R.layout.item_quick_nav, uniqueList);

                        int todayIndex = CollectionUtils.indexOfMatch(uniqueList,
                                obj -> AppUtils.safeEquals(((HashMap) obj).get("isToday"), "true"));

                        binding.spinner5.setAdapter(calendarAdapter);
                        if (todayIndex >= 0) {
                            binding.spinner5.setSelection(todayIndex, false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((ArrayList) result);
                    }
                });
    }

    /**
     * Records the tractate before loading, so onFilterModeChanged can skip a reload when the same
     * tractate is shown again. The result goes to ChaptersCallback.
     */
    private void loadChapterList(String tractateName) {
        lastTractate = tractateName;
        Single.fromCallable(() -> filterChapterRecords(tractateName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ChaptersCallback(this));
    }

    /**
     * Observer of volumeSelection, also called on every mode change. In mode 1 or 2 with the
     * sort_by flag on, it hands off to loadChapterList or loadDafList. Otherwise it builds the
     * amud rows here and puts them in spinner14.
     */
    private void loadDafs(String tractateName) {

        if (tractateName == null) {
            return;
        }

        int pageCount = settings.getPageCount(tractateName);
        int startDaf = settings.getStartDaf(tractateName);
        // Updated before the early returns, so it reflects the last non-null tractate passed here.
        isTamid = AppUtils.safeEquals(tractateName, "Tamid");
        // The sort_by flag used throughout this class: pref_sort_by equal to sort_order.
        boolean isYerushalmi = PreferenceUtils.isPrefEqualTo(activity, R.string.pref_sort_by,
                R.string.sort_order);

        if (isYerushalmi) {
            if (mode == 1) {
                loadChapterList(tractateName);
                return;
            } else if (mode == 2) {
                loadDafList(tractateName);
                return;
            }
        }

        ArrayList dafs = new ArrayList();

        LearningPlanHelper dailyLearningSettings = LearningPlanHelper.getInstance(activity,
                isYerushalmi);

        // Worked: startDaf 2 with pageCount 3 loops i = 0..3 and gives 2a, 2b, 3a, 3b. With
        // startDaf 3 (not Tamid), fixeditr runs 1..4 and gives 3b, 4a, 4b, 5a, so no 3a row is
        // produced.
        for (int i = 0; i < (pageCount - 1) * 2; ++i) {
            // Tractates starting after daf 2 (except Tamid) skip the first amud
            int fixeditr = isTamid || startDaf <= 2 ? i : i + 1;
            int itr = fixeditr / 2;
            String itr2 = String.format(Locale.US, "%d%s", Long.valueOf(itr + startDaf), (fixeditr % 2 == 0) ?
                    "a" : "b");

            boolean includePage = true;
            ContentValues contentValues = new ContentValues();

            contentValues.put("key", itr2);
            contentValues.put("english", itr2);
            // The Hebrew label is the daf in Hebrew numerals followed by "." for amud a or ":" for
            // amud b.
            contentValues.put("hebrew", String.format("%s%s",
                    HebrewCalendarDate.formatHebrewNumber(itr + startDaf), ((fixeditr % 2 == 0) ? "." : ":")));
            contentValues.put("amud", (fixeditr % 2 == 0) ? "a" : "b");
            contentValues.put("daf", Integer.valueOf(itr + startDaf));

            // An amud-b row is kept only when the learning plan reports a new page starting there;
            // amud-a rows are always kept.
            if (fixeditr % 2 != 0) {
                includePage = dailyLearningSettings.isNewPageStart(tractateName, itr + startDaf,
                        isYerushalmi);
            }

            if (includePage) {
                dafs.add(contentValues);
            }
        }

        dafAdapter = new DafAdapter(activity, dafs);
        binding.spinner14.setAdapter(dafAdapter);

        // Restores a remembered position, such as the one loadFirstPageSelection computes from the
        // open page.
        if (viewModel.chapterIndexSelection.getValue() != null) {
            binding.spinner14.setSelection((Integer) viewModel.chapterIndexSelection.getValue(),
                    false);
        }
    }

    /**
     * Loads the daf records for the tractate off the main thread and hands them to DafCallback.
     */
    private void loadDafList(String tractateName) {
        Single.fromCallable(() -> filterDafRecords(tractateName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DafCallback(this));
    }

    /**
     * Finds on an IO thread the page that seeds the daf spinners. On the main thread it selects
     * that page's tractate in spinner15 and, when it is the open page, posts the amud index for
     * spinner14. If no usable page is found, everything resets to the first tractate.
     */
    private void loadFirstPageSelection() {
        Single.fromCallable(this::findFirstPageEntry)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(Pair firstPair) {
                        Boolean isFound = (Boolean) firstPair.first;
                        ContentValues cursor = (ContentValues) firstPair.second;

                        if (isFound != null && cursor != null &&
                                cursor.getAsString("toc_name2").length() > 2 &&
                                cursor.getAsString("toc_name2").startsWith("pg")) {
                            String fileName = ContentHelper.getVolumeCode(cursor.getAsString("filename"));
                            String tractateName = settings.getTractateName(fileName);
                            int tractateIndex = Arrays.asList(tractateNames).indexOf(tractateName);
                            binding.spinner15.setSelection(tractateIndex, false);

                            if (isFound) {
                                String pageName = cursor.getAsString("toc_name2");

                                // The text after the "pg" prefix is parsed to the page number.
                                int pageNumber = ContentHelper.parseVersionInt(pageName.substring(2));

                                String amud = pageName.substring(pageName.length() - 1);

                                // Worked: if the parsed number is 12 with startDaf 2, the index is
                                // (12-2)*2 = 20, plus 1 for amud b, giving 21. When isTamid is
                                // set, amud a subtracts 1 instead.
                                int dafIndex = (pageNumber - settings.getStartDaf(tractateName)) * 2;

                                if (!isTamid && AppUtils.stringEquals(amud, "b", false)) {
                                    dafIndex += 1;
                                } else if (isTamid && AppUtils.stringEquals(amud, "a", false)) {
                                    dafIndex -= 1;
                                }

                                viewModel.chapterIndexSelection.postValue(dafIndex);
                            }
                        } else {
                            // postValue hands these values to the main thread later, so their
                            // observers run after this callback returns.
                            viewModel.chapterIndexSelection.postValue(0);
                            viewModel.halachaIndexSelection.postValue(0);
                            viewModel.volumeSelection.postValue(tractateNames[0]);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((Pair) result);
                    }
                });
    }

    // Finds the current file, or the first daf page of the current book, and whether it is the current file
    private Pair findFirstPageEntry() {
        // The open page is used only when its "toc_name2" is longer than two characters and starts
        // with "pg". Otherwise the first such entry in the current book's table of contents is
        // taken with the flag false. If none qualifies, the original value is returned, still with
        // false.
        ContentValues currentFile = AppState.getCurrentPageId() != null ? LibraryDataStore.getPageById(activity,
                AppState.getCurrentPageId()) : null;
        boolean isCurrentFile;
        if ((currentFile == null || currentFile.getAsString("toc_name2").length() <= 2
                || !currentFile.getAsString("toc_name2").startsWith("pg")) && AppState.getCurrentSku() != null) {
            String bookId = AppState.getCurrentSku();
            ArrayList files = LibraryDataStore.getTocEntries(activity, bookId);
            // An empty table of contents yields null instead of a Pair.
            if (files.size() == 0) {
                return null;
            }
            isCurrentFile = false;
            for (Object item : files) {
                ContentValues file = (ContentValues) item;
                if (file != null && file.getAsString("toc_name2").length() > 2
                        && file.getAsString("toc_name2").startsWith("pg")) {
                    currentFile = file;
                    break;
                }
            }
        } else {
            isCurrentFile = true;
        }
        return new Pair<>(isCurrentFile, currentFile);
    }

    /**
     * Finds the chapter, halacha and daf records whose filename and tractate match the open page,
     * and stores them in currentChapter, currentHalacha and currentDaf. It is called at the end of
     * loadNumberingTables, so it runs on whatever thread loaded the tables.
     */
    private void updateCurrentChapterInfo() {
        ContentValues currentFile = AppState.getCurrentPageId() != null ? LibraryDataStore.getPageById(activity,
                AppState.getCurrentPageId()) : null;

        if (currentFile == null) {
            return;
        }

        String filename = currentFile.getAsString("filename");

        String selectedTractate = (String) viewModel.volumeSelection.getValue();
        if (selectedTractate == null) {
            return;
        }

        // Tractate names are lowercased with spaces turned into underscores to match the
        // "tractate" column, so "Name Two" becomes "name_two".
        String tractate = selectedTractate.toLowerCase(Locale.US).replace(" ", "_");
        CollectionUtils.filter(viewModel.halachaList, obj -> matchesTractate(tractate, (HashMap) obj));

        if (filename != null) {
            filename = LanguageSettings.toVilnaTags(activity, filename);
        }

        if (filename != null) {
            // Drops the last four characters, so "x-3.xml" is compared as "x-3".
            String baseName = filename.substring(0, filename.length() - 4);

            ArrayList chapters = CollectionUtils.filter(viewModel.halachaList,
                    obj -> matchesFileAndTractate(baseName, tractate, (HashMap) obj));
            // Only the first matching record is used. When none matches, the previous values stay.
            if (chapters.size() > 0) {
                HashMap chapterEntry = (HashMap) chapters.get(0);
                currentChapter = (String) AppUtils.getValue(chapterEntry, "chapter");
                currentHalacha = (String) AppUtils.getValue(chapterEntry, "halacha");
            }

            ArrayList dafs = CollectionUtils.filter(viewModel.dafList,
                    obj -> matchesFileAndTractateRecord(baseName, tractate, (HashMap) obj));
            if (dafs.size() > 0) {
                HashMap dafEntry = (HashMap) dafs.get(0);
                currentDaf = (String) AppUtils.getValue(dafEntry, "daf");
            }
        }
    }

    /**
     * Opens a file in the given language slot with no anchor and no highlight.
     */
    private void openFile(String filename, int languageSlot) {
        openFileInternal(filename, languageSlot, null, false);
    }

    /**
     * Rewrites the file name for the chosen language and looks up its page ID off the main thread.
     * It then opens the page, or the store when the library has no such page, and closes the
     * panel.
     */
    private void openFileInternal(String filename, int languageSlot, String overrideTag,
                                  boolean highlight) {
        if (filename == null) {
            return;
        }

        // Slot 3 replaces the "-org-" segment and any other slot the "-eng-" segment with the tag
        // resolved for that slot. Names without that segment are left unchanged.
        filename = filename.replace(".xml", "");
        String selectedLanguage = LanguageSettings.resolveLanguageTag(activity, languageSlot, true);
        if (languageSlot == 3) {
            filename = filename.replace("-org-", selectedLanguage);
        } else {
            filename = filename.replace("-eng-", selectedLanguage);
        }

        String finalFilename2 = filename;
        Single.fromCallable(() -> findPageIdForPath(finalFilename2))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void onLoaded(OptionalCompat optionalCompat) {
                        if (optionalCompat.isPresent()) {
                            // With a phrase id selected, the full page record is loaded and opened
                            // at that phrase. Otherwise the page is opened by id with the optional
                            // anchor.
                            String selectedVilnaPhraseId = AppState.getSelectedVilnaPhraseId();
                            if (selectedVilnaPhraseId != null) {
                                ContentValues file = LibraryDataStore.getPageById(activity, (String) optionalCompat.get());

                                activity.openPageFromValues(file, false, false, false, null,
                                        null, selectedVilnaPhraseId,
                                        null, false, null,
                                        overrideTag, false, highlight);
                            } else {
                                activity.openVerse((String) optionalCompat.get(), false, null, overrideTag, highlight);
                            }
                        } else {
                            openStoreFor(finalFilename2);
                        }
                        dismiss();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.error("QuickNav", throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLoaded((OptionalCompat) result);
                    }
                });
    }

    /**
     * Opens the chosen mishnah file in language slot 2; only the file name is used.
     */
    private void openTractateFile(String tractateName, String chapterName, String fileName) {
        openFile(fileName, 2);
    }

    /**
     * Builds a daf file name from a prefix, the language tag, the tractate code and a zero-padded
     * daf with its amud. Daf 7 amud "b" ends the name in "-007b". The prefix is "tal-yer" when the
     * sort_by flag is on and "tal-bav" otherwise.
     */
    private void openDafLocation(String tractateName, ContentValues dafValues) {
        Integer daf = dafValues.getAsInteger("daf");
        String amud = dafValues.getAsString("amud");
        String tractateCode = settings.getTractateCode(tractateName);
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumIntegerDigits(3);
        String languageTag = LanguageSettings.resolveLanguageTag(activity, 1, true);
        openFile((PreferenceUtils.isPrefEqualTo(activity, R.string.pref_sort_by, R.string.sort_order) ? "tal-yer" : "tal-bav")
                + languageTag + tractateCode + "-" + numberFormat.format(daf) + amud, 1);
    }

    /**
     * Opens the store screen with an address built from the page code, and records that code as
     * the current library item.
     */
    private void openStoreFor(String pageCode) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_KEY_URL", "store-daf.php?id=" + pageCode);
        activity.showFragment(StoreFragment.class, bundle);
        AppState.setLibraryData(new LibraryIndex(pageCode, null, null,
                null, null, false), null);
    }

    /**
     * Applies a new display-language value: it checks the matching radio button and redraws. When
     * the switch moves into or out of Hebrew while name sorting is active, the lists are rebuilt
     * through onSortModeChanged, because the sort field changes. Otherwise the existing adapters
     * are only notified.
     */
    private void onDisplayModeChanged(OptionalCompat optionalCompat) {

        String oldValue = displayMode2;
        displayMode2 = (String) optionalCompat.orElse(null);

        boolean changed = false;

        switch (displayMode2) {
            case "english":
                // Worked: "hebrew" to "english" counts as a change; "both" to "english" does not,
                // since both sort on the English field.
                changed = oldValue != null && oldValue.equals("hebrew");
                binding.radioButton2.setChecked(true);
                break;
            case "hebrew":
                changed = oldValue != null && !oldValue.equals("hebrew");
                binding.radioButton4.setChecked(true);
                break;
            case "both":
                changed = oldValue != null && oldValue.equals("hebrew");
                binding.radioButton3.setChecked(true);
                break;
        }

        if (changed && sortMode != null) {
            if (AppUtils.safeEquals(sortMode, activity.getString(R.string.sort_name))) {
                onSortModeChanged(OptionalCompat.ofNullable(sortMode));
                return;
            }
        }
        notifyAdapters();
    }

    /**
     * Asks every adapter that exists to redraw, so text and direction follow the new displayMode2
     * without reloading any data.
     */
    private void notifyAdapters() {
        if (tractateOrderAdapter != null) {
            tractateOrderAdapter.notifyDataSetChanged();
        }
        if (verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }
        if (halachaAdapter != null) {
            halachaAdapter.notifyDataSetChanged();
        }
        if (dafAdapter != null) {
            dafAdapter.notifyDataSetChanged();
        }
        if (calendarAdapter != null) {
            calendarAdapter.notifyDataSetChanged();
        }
        if (tractateAdapter != null) {
            tractateAdapter.notifyDataSetChanged();
        }
        if (tractateChapterAdapter != null) {
            tractateChapterAdapter.notifyDataSetChanged();
        }
        if (mishnahAdapter != null) {
            mishnahAdapter.notifyDataSetChanged();
        }
        if (todayAdapter != null) {
            todayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a sort value. It rebuilds the tractate-name array and spinner15, sorting the names
     * only in name mode. It then reloads the tractate and volume lists asynchronously with the
     * same mode.
     */
    public void onSortModeChanged(OptionalCompat optionalCompat) {
        String newMode = (String) optionalCompat.orElse(null);
        sortMode = newMode;

        tractateNames = settings.getTractateNames();
        if (AppUtils.safeEquals(newMode, activity.getString(R.string.sort_name))) {
            binding.radioButton1.setChecked(true);
            binding.radioButton5.setChecked(false);
            // The comparator compares plain-text forms when the display is Hebrew, and the names
            // as they are otherwise.
            Arrays.sort(tractateNames, new HebrewComparator(AppUtils.safeEquals(displayMode2, "hebrew")));
        } else {
            binding.radioButton1.setChecked(false);
            binding.radioButton5.setChecked(true);
        }

        // A new adapter replaces the old one, so spinner15 always indexes the array just assigned
        // to tractateNames.
        tractateOrderAdapter = new TractateOrderAdapter(activity, tractateNames);
        binding.spinner15.setAdapter(tractateOrderAdapter);

        loadTractates(null, newMode);

        loadVolumes(null, newMode);
    }

    /**
     * Applies the sort_by value to the calculator. Only when the calculator's flag actually flips
     * are the language spinners, sort, view mode and day calendar rebuilt, since each of them
     * depends on that flag.
     */
    public void onLanguageToggled(OptionalCompat optionalCompat) {
        String value = (String) optionalCompat.orElse(null);
        boolean layoutChanged;
        // sort_repeat turns the flag off and hides the mode radio group. Any other value turns it
        // on and shows the group.
        if (AppUtils.safeEquals(value, activity.getString(R.string.sort_repeat))) {
            layoutChanged = settings.isYerushalmi();
            settings.setYerushalmi(false);
            binding.radioButton6.setChecked(true);
            binding.radioButton7.setChecked(false);
            binding.radioGroup.setVisibility(View.GONE);
        } else {
            layoutChanged = !settings.isYerushalmi();
            settings.setYerushalmi(true);
            binding.radioButton6.setChecked(false);
            binding.radioButton7.setChecked(true);
            binding.radioGroup.setVisibility(View.VISIBLE);
        }

        if (layoutChanged) {
            setupSpinners();
            onSortModeChanged(OptionalCompat.ofNullable(sortMode));
            onFilterModeChanged(OptionalCompat.ofNullable(mode));
            loadCalendarAdapter();
        }
    }

    /**
     * Stores the selected amud position in one of two index LiveData values, chosen by the
     * adapter's first-half flag, and publishes the row as dafSelection.
     */
    private void onDafSelected(int position, boolean isVisible) {

        if (isVisible) {
            viewModel.halachaIndexSelection.postValue(position);
        } else {
            viewModel.chapterIndexSelection.postValue(position);
        }

        ContentValues item = dafAdapter.getItem(position);
        viewModel.dafSelection.postValue(item);
    }

    /**
     * Shows the panels for the chosen mode and loads the matching data. Without the calculator's
     * flag, the daf panel is shown and the mode is not stored.
     */
    public void onFilterModeChanged(OptionalCompat optionalCompat) {
        if (!settings.isYerushalmi()) {
            binding.layout2.setVisibility(View.GONE);
            binding.layout3.setVisibility(View.GONE);
            binding.layout4.setVisibility(View.VISIBLE);
            return;
        }

        // An absent value means mode 0.
        mode = (Integer) optionalCompat.orElse(0);
        if (mode == 0) {
            binding.layout2.setVisibility(View.GONE);
            binding.layout3.setVisibility(View.GONE);
            binding.layout4.setVisibility(View.VISIBLE);
            binding.radioGroup.check(R.id.daf_mode_button);
            loadDafs((String) viewModel.volumeSelection.getValue());
        } else if (mode == 1) {
            binding.layout2.setVisibility(View.VISIBLE);
            binding.layout3.setVisibility(View.VISIBLE);
            binding.layout4.setVisibility(View.GONE);
            binding.radioGroup.check(R.id.chapter_mode_button);
            // Chapter mode reloads only when a key is missing or the tractate differs from the one
            // last loaded into chapter mode.
            if (viewModel.dafSelectionKey.getValue() == null
                    || viewModel.dafFileKey.getValue() == null
                    || lastTractate == null
                    || !AppUtils.safeEquals(viewModel.volumeSelection.getValue(), lastTractate)) {
                loadDafs((String) viewModel.volumeSelection.getValue());
            }
        } else if (mode == 2) {
            binding.layout2.setVisibility(View.GONE);
            binding.layout3.setVisibility(View.GONE);
            binding.layout4.setVisibility(View.VISIBLE);
            binding.radioGroup.check(R.id.mishnah_mode_button);
            loadDafs((String) viewModel.volumeSelection.getValue());
        }
    }

    /**
     * Writes a LiveData value only when it differs from the current one, so observers run once per
     * real change. A null current value is always overwritten, even with null.
     */
    private void setIfChanged(MutableLiveData data, Object value) {
        if (data != null && (data.getValue() == null || !data.getValue().equals(value))) {
            data.setValue(value);
        }
    }

    /**
     * Wires the panel in this order: view model, close button, calculator, preferences and their
     * handlers, spinners, radio buttons, LiveData observers and buttons. Last it starts the day
     * calendar and the open-page lookup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(QuickNavViewModel.class);

        // Every Button and ImageButton in the toolbar gets this listener, but only the back
        // button's id dismisses.
        CloseClickListener closeListener = new CloseClickListener();
        ViewGroup viewGroup3 = (ViewGroup) findViewById(R.id.toolbar);
        for (int i = 0; i < viewGroup3.getChildCount(); i++) {
            View child = viewGroup3.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton) {
                child.setOnClickListener(closeListener);
            }
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.menu_quick_nav);

        settings = new DafYomiCalculator();
        HebrewCalendarDate calendar = new HebrewCalendarDate();
        settings.setDate(calendar);

        // Defaults when unset: sort_mishnah, "both", sort_repeat and mode 0.
        CachedValue sortPref = new CachedValue(new PrefString(activity,
                getString(R.string.pref_quick_nav)), activity.getString(R.string.sort_mishnah));
        CachedValue languagePref = new CachedValue(new PrefString(activity,
                getString(R.string.pref_search_language)), "both");
        CachedValue sortPref2 = new CachedValue(new PrefString(activity,
                getString(R.string.pref_sort_by)), activity.getString(R.string.sort_repeat));
        CachedValue displayPref = new CachedValue(new IntPreference(activity,
                getString(R.string.pref_layout_select)), 0);

        // The sort_by value is reset from the current book each time the panel opens, so the flag
        // follows the open volume rather than the last choice.
        if (LibraryDataStore.isYerushalmiVolume(activity, AppState.getCurrentSku())) {
            sortPref2.put(activity.getString(R.string.sort_order));
        } else {
            sortPref2.put(activity.getString(R.string.sort_repeat));
        }

        // These handlers keep the fragment state in step with the stored preferences. The radio
        // listeners below only write preferences and leave screen updates to these handlers.
        addDisposable(languagePref.observable().subscribe(optionalCompat ->
                onDisplayModeChanged((OptionalCompat) optionalCompat)));
        addDisposable(sortPref.observable().subscribe(optionalCompat ->
                onSortModeChanged((OptionalCompat) optionalCompat)));
        addDisposable(sortPref2.observable().subscribe(optionalCompat ->
                onLanguageToggled((OptionalCompat) optionalCompat)));
        addDisposable(displayPref.observable().subscribe(optionalCompat ->
                onFilterModeChanged((OptionalCompat) optionalCompat)));

        setupSpinners();

        // Each radio listener writes only when its button becomes checked, so the button unchecked
        // in the same group writes nothing.
        binding.radioButton5.setOnCheckedChangeListener((button, checked) -> {
            onTractateOptionChecked(sortPref, button, checked);
        });

        binding.radioButton1.setOnCheckedChangeListener((button, checked) -> {
            onSortOptionChecked(sortPref, button, checked);
        });

        binding.radioButton3.setOnCheckedChangeListener((button, checked) -> {
            onBothOptionChecked(languagePref, button, checked);
        });

        binding.radioButton2.setOnCheckedChangeListener((button, checked) -> {
            onEnglishOptionChecked(languagePref, button, checked);
        });

        binding.radioButton4.setOnCheckedChangeListener((button, checked) -> {
            onHebrewOptionChecked(languagePref, button, checked);
        });

        binding.radioButton6.setOnCheckedChangeListener((button, checked) -> {
            onOrderOptionChecked(sortPref2, button, checked);
        });

        binding.radioButton7.setOnCheckedChangeListener((button, checked) -> {
            onRepeatOptionChecked(sortPref2, button, checked);
        });

        binding.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onViewModeChecked(displayPref, group, checkedId);
        });

        binding.spinner15.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A value is present only after an earlier selection. In that case a tractate
                // change resets both amud indexes and the page-derived values, so they are not
                // applied to the new tractate.
                if (viewModel.volumeSelection.getValue() != null) {
                    viewModel.chapterIndexSelection.postValue(0);
                    viewModel.halachaIndexSelection.postValue(0);

                    currentChapter = null;
                    currentHalacha = null;
                    currentDaf = null;
                }

                // Posting the name triggers loadDafs through the volumeSelection observer.
                viewModel.volumeSelection.postValue(tractateNames[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.spinner14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onDafSelected uses the adapter's first-half flag to decide which index to
                // update.
                onDafSelected(position, dafAdapter.isShowFirstHalf());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These observers tie the cascades together, each LiveData change rebuilding the next
        // spinner. They are bound to the view lifecycle and stop with the view.
        viewModel.volumeSelection.observe(getViewLifecycleOwner(), new Observer() {
            public void onValue(String volume) {
                QuickNavFragment.this.loadDafs(volume);
            }

            @Override
            public void onChanged(Object o) {
                this.onValue((String) o);
            }
        });
        viewModel.tractateSelection.observe(getViewLifecycleOwner(),
                tractateKey -> loadTractateChapters((String) tractateKey));
        viewModel.chapterSelection.observe(getViewLifecycleOwner(),
                chapterName -> loadMishnayot((String) chapterName));
        viewModel.dafSelectionKey.observe(getViewLifecycleOwner(),
                halachaName -> loadHalachot((String) halachaName));
        viewModel.volumeFilter.observe(getViewLifecycleOwner(),
                volumeFilter -> loadChapters((String) volumeFilter));
        viewModel.chapterFilter.observe(getViewLifecycleOwner(),
                chapterFilter -> loadVerses((String) chapterFilter));

        // Only the day calendar is loaded here; the tractate and volume lists come from
        // onSortModeChanged.
        loadCalendarAdapter();

        // button3 opens from the daf panel, button5 the chosen mishnah, button2 the spinner5 day
        // entry, button4 the spinner10 entry, and button1 the chosen verse.
        binding.button3.setOnClickListener(v -> onOpenTractateClicked(v));
        binding.button5.setOnClickListener(v -> onOpenClicked(v));
        binding.button2.setOnClickListener(v -> onDafPickClicked(v));
        binding.button4.setOnClickListener(v -> onChapterPickClicked(v));
        binding.button1.setOnClickListener(v -> onVerseSearchClicked(v));

        // Seeds spinner15 and spinner14 from the open page.
        loadFirstPageSelection();
    }

    /**
     * Loads the halacha rows for the given chapter off the main thread; HalachaCallback receives
     * the result.
     */
    private void loadHalachot(String halacha) {
        Single.fromCallable(() -> loadHalachaRecords(halacha))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HalachaCallback(this));
    }

    /**
     * Inflates the view binding through which every other method reaches the views; it exists from
     * this point on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = SettingsPanelBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public String getScreenName() {
        return "QuickNav";
    }

    @Override
    public String getFragmentTag() {
        return "QuickNav";
    }

    /**
     * Plain string order on the given field, so every record must carry that field.
     */
    private static int compareByField(String fieldName, HashMap a, HashMap b) {
        return ((String) a.get(fieldName)).compareTo((String) b.get(fieldName));
    }

    private static int compareByFieldName(String fieldName, HashMap a, HashMap b) {
        return ((String) a.get(fieldName)).compareTo((String) b.get(fieldName));
    }

    /**
     * Numeric order on the field, so keys "9" and "10" sort as 9 before 10.
     */
    private static int compareTractateKeys(String fieldName, HashMap a, HashMap b) {
        return Integer.compare(AppUtil.parseIntOrDefault((String) a.get(fieldName)),
                AppUtil.parseIntOrDefault((String) b.get(fieldName)));
    }

    private static int compareVolumeNumber(String fieldName, HashMap a, HashMap b) {
        return Integer.compare(AppUtil.parseIntOrDefault((String) a.get(fieldName)),
                AppUtil.parseIntOrDefault((String) b.get(fieldName)));
    }

    /**
     * equals is called on the record's own value, so every record must carry "tractate".
     */
    private static boolean matchesTractateName(String tractate, HashMap map) {
        return ((String) map.get("tractate")).equals(tractate);
    }

    /**
     * A record without "volumenbr" simply does not match.
     */
    private static boolean matchesVolumeNumber(String volumeFilter, HashMap map) {
        return volumeFilter.equals(map.get("volumenbr"));
    }

    private static boolean matchesVolumeNumberAlt(String volumeFilter, HashMap map) {
        return volumeFilter.equals(map.get("volumenbr"));
    }

    private static boolean matchesVolumeFilter(String volume, HashMap map) {
        return volume.equals(map.get("volumenbr"));
    }

    private static boolean matchesTractateKeyValue(String selected, HashMap map) {
        return ((String) map.get("tractate_key")).equals(selected);
    }

    private static boolean matchesTractateKeyValueAlt(String tractateKey, HashMap map) {
        return ((String) map.get("tractate_key")).equals(tractateKey);
    }

    private static boolean matchesChapterFilter(String chapter, HashMap map) {
        return ((String) map.get("chapter")).equals(chapter);
    }

    private static boolean matchesTractateFilter(String volume, HashMap map) {
        return ((String) map.get("tractate")).equals(volume);
    }

    private static boolean matchesTractateField(String tractate, HashMap map) {
        return ((String) map.get("tractate")).equals(tractate);
    }

    /**
     * Unlike matchesTractateName, a missing "tractate" counts here as no match.
     */
    private static boolean matchesTractate(String tractate, HashMap map) {
        return tractate.equals(map.get("tractate"));
    }

    /**
     * Matches by normalized file name and tractate. A missing "filename" is read as "", so it
     * matches only an empty name.
     */
    private static boolean matchesFileAndTractate(String normalizedFile,
                                                  String volume, HashMap halachaEntry) {
        return normalizedFile.equals(AppUtils.getOrDefault(halachaEntry, "filename", ""))
                && volume.equals(halachaEntry.get("tractate"));
    }

    private static boolean matchesFileAndTractateRecord(String normalizedFile,
                                                        String volume, HashMap dafEntry) {
        return normalizedFile.equals(AppUtils.getOrDefault(dafEntry, "filename", ""))
                && volume.equals(dafEntry.get("tractate"));
    }

    /**
     * Returns the localized "today" string when year, month and day match the current date. Other
     * dates are formatted as weekday, month and day with a shared default-locale formatter created
     * on first use.
     */
    private static String formatDayLabel(Context context, Calendar cal) {
        Calendar now = Calendar.getInstance();
        boolean sameDay = now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == cal.get(Calendar.DATE)
                && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
        if (sameDay) {
            return context.getString(R.string.today);
        }
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("EEE MMM d", Locale.getDefault());
        }
        return dayFormat.format(cal.getTime());
    }

    /**
     * Worked: day 1442 matches a row whose "ID" is the string "1442".
     */
    private static boolean matchesDayId(long day, HashMap map) {
        return AppUtils.safeEquals(map.get("ID"), Long.toString(day));
    }

    /**
     * Compares the option value with the stored language code. The three spinners use the same
     * test.
     */
    private static boolean matchesOptionKey(String selectedLanguage, Option option) {
        return option.getValue().equals(selectedLanguage);
    }

    private static boolean matchesOptionValue(String selectedLanguage, Option option) {
        return option.getValue().equals(selectedLanguage);
    }

    private static boolean matchesOptionCode(String selectedLanguage, Option option) {
        return option.getValue().equals(selectedLanguage);
    }

    /**
     * Records without "sedar_key" do not match.
     */
    private static boolean matchesSedarKey(String sedarKey, HashMap map) {
        return sedarKey.equals(map.get("sedar_key"));
    }

    private static boolean matchesChapterValue(String chapter, HashMap map) {
        return ((String) map.get("Chapter")).equals(chapter);
    }

    /**
     * Maps the three mode buttons to 0, 1 and 2; any other id stores nothing.
     */
    private static void onViewModeChecked(CachedValue pref, RadioGroup group, int buttonId) {
        if (buttonId == R.id.daf_mode_button) {
            pref.put(0);
        } else if (buttonId == R.id.chapter_mode_button) {
            pref.put(1);
        } else if (buttonId == R.id.mishnah_mode_button) {
            pref.put(2);
        }
    }

    private static boolean matchesChapterName(String filter, HashMap map) {
        return filter.equals(map.get("chapter"));
    }

    /**
     * This handler and the three below write the sort or sort_by value only when their button
     * becomes checked.
     */
    private void onTractateOptionChecked(CachedValue cacheHandler, CompoundButton view,
                                         boolean isChecked) {
        if (isChecked) {
            cacheHandler.put(activity.getString(R.string.sort_mishnah));
        }
    }

    private void onSortOptionChecked(CachedValue cacheHandler,
                                     CompoundButton view, boolean isChecked) {
        if (isChecked) {
            cacheHandler.put(activity.getString(R.string.sort_name));
        }
    }

    private void onOrderOptionChecked(CachedValue cacheHandler,
                                      CompoundButton view, boolean isChecked) {
        if (isChecked) {
            cacheHandler.put(activity.getString(R.string.sort_repeat));
        }
    }

    private void onRepeatOptionChecked(CachedValue cacheHandler,
                                       CompoundButton view, boolean isChecked) {
        if (isChecked) {
            cacheHandler.put(activity.getString(R.string.sort_order));
        }
    }

    /**
     * Writes a display-language value only when the button becomes checked.
     */
    private static void onBothOptionChecked(CachedValue languageHandler,
                                            CompoundButton view, boolean isChecked) {
        if (isChecked) {
            languageHandler.put("both");
        }
    }

    private static void onEnglishOptionChecked(CachedValue languageHandler,
                                               CompoundButton view, boolean isChecked) {
        if (isChecked) {
            languageHandler.put("english");
        }
    }

    private static void onHebrewOptionChecked(CachedValue languageHandler,
                                              CompoundButton view, boolean isChecked) {
        if (isChecked) {
            languageHandler.put("hebrew");
        }
    }

    /**
     * Orders tractate names. With the Hebrew flag, each name is reduced by
     * ContentHelper.toPlainText before comparison.
     */
    private static class HebrewComparator implements Comparator {
        private final boolean hebrewSort;

        HebrewComparator(boolean hebrewSort) {
            this.hebrewSort = hebrewSort;
        }

        public int compareStrings(String str1, String str2) {
            if (hebrewSort) {
                str1 = ContentHelper.toPlainText(str1);
                str2 = ContentHelper.toPlainText(str2);
                return str1.compareTo(str2);
            } else {
                return str1.compareTo(str2);
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareStrings((String) o1, (String) o2);
        }
    }

    /**
     * Builds the three language option lists and their spinners, and preselects the stored choice
     * in each. Every later choice is written back to LanguageSettings for slots 1, 2 and 3.
     */
    private void setupSpinners() {

        boolean isOrder = PreferenceUtils.isPrefEqualTo(activity,
                R.string.pref_sort_by, R.string.sort_order);

        ArrayList<Option> primary = new ArrayList<>();
        primary.add(new Option("last", R.string.pref_language_last));
        primary.add(new Option("eng", R.string.pref_language_eng));
        primary.add(new Option("heb", R.string.pref_language_heb));

        // The "fre" and "vil" options exist only when the sort_by flag is off. onLanguageToggled
        // calls this method again when the flag changes, so the list follows it.
        if (!isOrder) {
            primary.add(new Option("fre", R.string.pref_language_fre));
            primary.add(new Option("vil", R.string.language_vilna));
        }

        ArrayList<Option> secondary = new ArrayList<>();
        secondary.add(new Option("last", R.string.pref_language_last));
        secondary.add(new Option("eng", R.string.pref_language_eng));
        secondary.add(new Option("heb", R.string.pref_language_heb));
        secondary.add(new Option("org", R.string.pref_language_org));

        ArrayList<Option> tertiary = new ArrayList<>();
        tertiary.add(new Option("last", R.string.pref_language_last));
        ArrayList<ContentValues> versions = ChumashVersions.getChumashVolumes(activity);
        // Option values lose their dashes, so "a-b" becomes "ab"; matchesOptionCode compares
        // against that form.
        for (ContentValues candidate : versions) {
            String code = candidate.getAsString("value");
            String compactCode = code.replace("-", "");

            tertiary.add(new Option(compactCode, candidate.getAsString("title")));
        }

        binding.spinner13.setAdapter(new OptionAdapter(getContext(), primary));
        binding.spinner7.setAdapter(new OptionAdapter(getContext(), secondary));
        binding.spinner4.setAdapter(new OptionAdapter(getContext(), tertiary));

        String primaryLanguage = LanguageSettings.getLanguagePreference(activity, 1, true);
        int index = CollectionUtils.indexOfMatch(primary,
                obj -> matchesOptionKey(primaryLanguage, (Option) obj));
        // Only positions above 0 are applied: 0 is already the default, and -1 means the stored
        // value is not on offer.
        if (index > 0) {
            binding.spinner13.setSelection(index);
        }
        String secondaryLanguage = LanguageSettings.getLanguagePreference(activity, 2, true);
        index = CollectionUtils.indexOfMatch(secondary,
                obj -> matchesOptionValue(secondaryLanguage, (Option) obj));
        if (index > 0) {
            binding.spinner7.setSelection(index);
        }
        String tertiaryLanguage = LanguageSettings.getLanguagePreference(activity, 3, true);
        index = CollectionUtils.indexOfMatch(tertiary,
                obj -> matchesOptionCode(tertiaryLanguage, (Option) obj));

        if (index > 0) {
            binding.spinner4.setSelection(index);
        }

        // Each choice is written straight to the language settings; a null option is ignored.
        binding.spinner13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Option option = (Option) binding.spinner13.getItemAtPosition(pos);

                if (option == null) {
                    return;
                }

                LanguageSettings.setLanguagePreference(activity, 1, true,
                        option.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.spinner7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Option option = (Option) binding.spinner7.getItemAtPosition(pos);

                if (option == null) {
                    return;
                }

                LanguageSettings.setLanguagePreference(activity, 2, true,
                        option.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Option option = (Option) binding.spinner4.getItemAtPosition(pos);

                if (option == null) {
                    return;
                }

                LanguageSettings.setLanguagePreference(activity, 3, true,
                        option.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs on the IO thread. It loads the numbering tables on first use, normalizes the tractate
     * name as updateCurrentChapterInfo does, and returns one record per chapter in table order.
     */
    private ArrayList filterChapterRecords(String chapter) {

        if (viewModel.halachaList == null) {
            loadNumberingTables();
        }

        String tractate = chapter.toLowerCase(Locale.US).replace(" ", "_");

        ArrayList allChapters = viewModel.halachaList;
        ArrayList chapters = CollectionUtils.filter(allChapters,
                obj -> matchesTractateName(tractate, (HashMap) obj));

        // Build unique chapter list
        ArrayList resultList = new ArrayList();
        ArrayList seenChapters = new ArrayList();
        for (Object item : chapters) {
            HashMap<String, Object> map = (HashMap<String, Object>) item;
            String chapterName = (String) (map.get("chapter"));

            if (!seenChapters.contains(chapterName)) {
                resultList.add(item);
                seenChapters.add(chapterName);
            }
        }

        return resultList;
    }

    /**
     * Like filterChapterRecords, but builds one ContentValues per distinct daf string. "key" is
     * the record's filename, and "english" and "daf" are the daf text.
     */
    private ArrayList filterDafRecords(String volume) {

        if (viewModel.dafList == null) {
            loadNumberingTables();
        }

        String tractate = volume.toLowerCase(Locale.US).replace(" ", "_");

        ArrayList allDafs = viewModel.dafList;
        ArrayList dafs = CollectionUtils.filter(allDafs,
                obj -> matchesTractateField(tractate, (HashMap) obj));

        // Build unique daf list
        ArrayList dafList = new ArrayList();
        ArrayList seenDafs = new ArrayList();
        for (Object item : dafs) {
            HashMap<String, Object> map = (HashMap<String, Object>) item;
            String daf = (String) (map.get("daf"));

            if (!seenDafs.contains(daf)) {
                seenDafs.add(daf);

                ContentValues contentValues = new ContentValues();

                contentValues.put("key", (String) (map.get("filename")));
                contentValues.put("english", (String) (map.get("daf")));
                contentValues.put("daf", (String) (map.get("daf")));
                dafList.add(contentValues);
            }
        }

        return dafList;
    }

    /**
     * Looks up the page ID for the path with ".xml" restored; an unknown file gives an empty
     * optional.
     */
    private OptionalCompat findPageIdForPath(String path) {
        return OptionalCompat.ofNullable(LibraryDataStore.getPageIdByFilename(activity, path + ".xml"));
    }

    /**
     * Reads volume and chapter from the open page's file name and the verse from AppState. Worked:
     * "a-b-3-7.xml" splits into a, b, 3, 7, giving volume "3" and chapter "7". Fewer than four
     * parts, or no open page, gives an empty optional.
     */
    private OptionalCompat parseFileAddress() {
        ContentValues p1Cursor = AppState.getCurrentPageId() != null ? LibraryDataStore.getPageById(activity,
                AppState.getCurrentPageId()) : null;
        if (p1Cursor != null) {
            String filename = p1Cursor.getAsString("filename");
            String[] parts = filename.replace(".xml", "").split("-");
            if (AppUtils.arrayLength(parts) < 4) {
                return OptionalCompat.ofNullable(null);
            }

            String volume = parts[2];
            String chapter = parts[3];
            String verse = AppState.getChumashVerseId();
            Triple location = new Triple(volume, chapter, verse);
            return OptionalCompat.ofNullable(location);
        }
        return OptionalCompat.ofNullable(null);
    }

    /**
     * Same split for Mishnah pages, but it needs five parts: "a-b-2-3-4.xml" gives tractate "2",
     * chapter "3" and mishnah "4".
     */
    private OptionalCompat parseFileAddressWithMishnah() {
        ContentValues p1Cursor = AppState.getCurrentPageId() != null ? LibraryDataStore.getPageById(activity,
                AppState.getCurrentPageId()) : null;
        if (p1Cursor != null) {
            String filename = p1Cursor.getAsString("filename");
            String[] parts = filename.replace(".xml", "").split("-");

            if (AppUtils.arrayLength(parts) < 5) {
                return OptionalCompat.ofNullable(null);
            }

            String tractate = parts[2];
            String chapter = parts[3];
            String mishnah = parts[4];
            Triple location = new Triple(tractate, chapter, mishnah);
            return OptionalCompat.ofNullable(location);
        }
        return OptionalCompat.ofNullable(null);
    }

    /**
     * Holds both the cached data lists and the LiveData that link the spinners, and is kept by
     * ViewModelProvider across configuration changes.
     */
    public static class QuickNavViewModel extends ViewModel {

        /**
         * Sorted unique tractates shown in spinner9; positions in that spinner are indexes into
         * this list.
         */
        private ArrayList tractateList;

        /**
         * Full Mishnah sequence, loaded once and filtered for the chapter and mishnah spinners.
         */
        private ArrayList tractateChapterList;

        /**
         * Sorted unique volumes shown in spinner1.
         */
        private ArrayList volumeList;

        /**
         * Full Chumash sequence, loaded once; loadVerses adds "verse_id" to its records.
         */
        private ArrayList volumeSourceList;

        /**
         * Raw rows of the numbering table; the first row is skipped when halachaList and dafList
         * are built.
         */
        private ArrayList numberingList;

        /**
         * One record per chapter:halacha pair, each with its daf, filename and lowercased
         * tractate.
         */
        private ArrayList halachaList;

        /**
         * One record per daf listed in a row.
         */
        private ArrayList dafList;

        /**
         * ContentValues of the amud row last selected, used to open a daf.
         */
        private final MutableLiveData dafSelection = new MutableLiveData();

        /**
         * Tractate name chosen in spinner15; loadDafs observes it.
         */
        private final MutableLiveData volumeSelection = new MutableLiveData();

        /**
         * Amud position that loadDafs restores into spinner14.
         */
        private final MutableLiveData chapterIndexSelection = new MutableLiveData();

        final MutableLiveData halachaIndexSelection = new MutableLiveData();

        /**
         * Chosen tractate key; its observer rebuilds the chapter spinner.
         */
        private final MutableLiveData tractateSelection = new MutableLiveData();

        /**
         * Chosen chapter; its observer rebuilds the mishnah spinner.
         */
        private final MutableLiveData chapterSelection = new MutableLiveData();

        /**
         * File name of the chosen mishnah, opened by button5.
         */
        private final MutableLiveData fileSelection = new MutableLiveData();

        /**
         * Observed by loadHalachot. It is checked together with dafFileKey before opening in
         * chapter mode.
         */
        final MutableLiveData dafSelectionKey = new MutableLiveData();

        /**
         * File key whose "-vil-" segment is replaced by the language tag when opening in chapter
         * mode.
         */
        final MutableLiveData dafFileKey = new MutableLiveData();

        /**
         * Chosen volume number; drives loadChapters.
         */
        private final MutableLiveData volumeFilter = new MutableLiveData();

        /**
         * Chosen chapter; drives loadVerses.
         */
        private final MutableLiveData chapterFilter = new MutableLiveData();

        /**
         * Record of the chosen verse, opened by button1.
         */
        private final MutableLiveData verseSelection = new MutableLiveData();
    }

    /**
     * Runs on the IO thread. It returns an empty optional while currentChapter is set. Otherwise
     * it filters halachaList by the chosen tractate and the given chapter and keeps one record per
     * halacha in table order.
     */
    private OptionalCompat loadHalachaRecords(String chapter) {
        if (viewModel.halachaList == null) {
            loadNumberingTables();
        }

        if (currentChapter != null) {
            return OptionalCompat.ofNullable(null);
        }

        ArrayList allChapters = viewModel.halachaList;
        String volume = null;
        String selectedVolume = (String) viewModel.volumeSelection.getValue();
        if (selectedVolume != null) {
            volume = selectedVolume.toLowerCase(Locale.US).replace(" ", "_");
        }

        ArrayList chapters = allChapters;
        if (volume != null) {
            String volume1 = volume;
            chapters = CollectionUtils.filter(chapters, obj -> matchesTractateFilter(volume1,
                    (HashMap) obj));
        }

        if (chapter != null) {
            chapters = CollectionUtils.filter(chapters, obj -> matchesChapterFilter(chapter, (HashMap) obj));
        }

        // Build unique halacha list
        ArrayList halachaList = new ArrayList();
        ArrayList seenHalacha = new ArrayList();
        for (Object item : chapters) {
            HashMap<String, Object> map = (HashMap<String, Object>) item;
            String halachaName = (String) ((map.get("halacha")));

            if (!seenHalacha.contains(halachaName)) {
                halachaList.add(item);
                seenHalacha.add(halachaName);
            }
        }

        return OptionalCompat.of(halachaList);
    }

    /**
     * Spinner adapter for Chumash rows: mode 1 shows volumes, mode 2 chapters and mode 3 verses.
     * Modes 2 and 3 use the double-line layouts and join the two languages with " - "; mode 1
     * joins them with a line break.
     */
    private class SectionAdapter extends ArrayAdapter {

        private final int mode;

        private final boolean useSecondaryLayout;

        SectionAdapter(Context context,
                       ArrayList values, int mode) {
            super(context, R.layout.item_quick_nav, values);
            this.mode = mode;
            useSecondaryLayout = mode == 2 || mode == 3;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {

            View resultView = existingView;
            if (resultView == null) {
                int layoutRes;
                if (useSecondaryLayout) {
                    // The layout is chosen only when a view is inflated; a recycled view keeps the
                    // layout it was made with.
                    layoutRes = (isDropDown) ? doubleLineLayout : doubleLineDropDownLayout;
                } else {
                    layoutRes = (isDropDown) ? itemLayout : dropDownLayout;
                }

                resultView = LayoutInflater.from(activity).inflate(layoutRes, container, false);
            }

            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            String hebrewText = "";
            String englishText = "";
            if (item != null) {
                if (mode == 2) {
                    englishText = item.get("chapter");
                    hebrewText = item.get("chapterorig");
                    if (englishText != null) {
                        try {
                            // Numeric text loses its leading zeros, so "07" shows as "7"; text
                            // that is not a number is shown unchanged.
                            englishText = Integer.toString(Integer.valueOf(englishText));
                        } catch (Exception ignored) {
                        }
                    }
                } else if (mode == 3) {
                    englishText = item.get("verse");
                    hebrewText = item.get("verseorig");
                    if (englishText != null) {
                        try {
                            englishText = Integer.toString(Integer.valueOf(englishText));
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    englishText = item.get("volume");
                    // Underscores in volume names are shown as spaces.
                    englishText = englishText.replace("_", " ");
                    hebrewText = item.get("volumeorig");
                }
            }

            String resultText;
            // displayMode2 is read at each bind, so notifyAdapters is enough to switch languages.
            if (AppUtils.safeEquals(displayMode2,
                    "hebrew")) {
                resultText = hebrewText;
                resultView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals(displayMode2,
                    "english")) {
                resultText = englishText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                if (useSecondaryLayout) {
                    resultText = englishText + " - " + hebrewText;
                } else {
                    resultText = englishText + "\n" + hebrewText;
                }
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) resultView).setText(resultText);

            return resultView;
        }
    }

    /**
     * Shows the day rows built by buildCalendarEntries or buildHebrewDayEntries, using their
     * prepared "hebrew", "english" and "both" strings as they are.
     */
    private class DateAdapter extends ArrayAdapter {

        DateAdapter(Context context, int resource,
                    ArrayList list) {
            super(context, resource, list);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {

            View resultView = existingView;
            if (resultView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);

                int layoutRes = isDropDown ? itemLayout : dropDownLayout;

                resultView = inflater.inflate(layoutRes, container, false);
            }

            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            String hebrewText = "";
            String englishText = "";
            String bothText = "";
            if (item != null) {
                hebrewText = item.get("hebrew");
                englishText = item.get("english");
                bothText = item.get("both");
            }

            String resultText;
            if (AppUtils.safeEquals(displayMode2,
                    "hebrew")) {
                resultText = hebrewText;
                resultView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals(displayMode2,
                    "english")) {
                resultText = englishText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                resultText = bothText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) resultView).setText(resultText);

            return resultView;
        }

    }

    /**
     * Adapter for the numbering-table rows: mode 3 shows the "halacha" fields and any other mode
     * the "chapter" fields.
     */
    class ChapterAdapter extends ArrayAdapter {

        private final int mode;

        private final boolean useSecondaryLayout;

        ChapterAdapter(Context context,
                       ArrayList values, int mode) {
            super(context, R.layout.item_quick_nav, values);
            this.mode = mode;
            useSecondaryLayout = mode == 2 || mode == 3;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {
            View view = existingView;
            if (view == null) {
                int layoutRes;
                if (useSecondaryLayout) {
                    layoutRes = (isDropDown) ? doubleLineLayout : doubleLineDropDownLayout;
                } else {
                    layoutRes = (isDropDown) ? itemLayout : dropDownLayout;
                }

                view = LayoutInflater.from(activity).inflate(layoutRes, container, false);
            }
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            String hebrewText = "";
            String englishText = "";
            if (item != null) {
                if (mode != 3) {
                    englishText = item.get("chapter");
                    hebrewText = item.get("chapter_hebrew");
                } else {
                    englishText = item.get("halacha");
                    hebrewText = item.get("halacha_hebrew");
                }
            }

            String resultText;
            if (AppUtils.safeEquals("english",
                    "hebrew")) {
                resultText = hebrewText;
                view.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals("english",
                    "english")) {
                resultText = englishText;
                view.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                if (useSecondaryLayout) {
                    resultText = englishText + " - " + hebrewText;
                } else {
                    resultText = englishText + "\n" + hebrewText;
                }
                view.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) view).setText(resultText);

            return view;
        }
    }

    /**
     * Mishnah adapter: mode 1 shows tractates, mode 2 chapters and mode 3 mishnayot, read from the
     * capitalised "Chapter" and "Mishnah" keys of the sequence records.
     */
    private class TractateAdapter extends ArrayAdapter {

        private final int mode;

        private final boolean useSecondaryLayout;

        TractateAdapter(Context context,
                        ArrayList values, int mode) {
            super(context, R.layout.item_quick_nav, values);
            this.mode = mode;
            useSecondaryLayout = mode == 2 || mode == 3;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {

            View resultView = existingView;
            if (resultView == null) {
                int layoutRes;
                if (useSecondaryLayout) {
                    layoutRes = (isDropDown) ? doubleLineLayout : doubleLineDropDownLayout;
                } else {
                    layoutRes = (isDropDown) ? itemLayout : dropDownLayout;
                }

                resultView = LayoutInflater.from(activity).inflate(layoutRes, container, false);
            }

            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            String hebrewText = "";
            String englishText = "";
            if (item != null) {
                if (mode == 2) {
                    englishText = item.get("Chapter");
                    hebrewText = item.get("Chapter_hebrew");
                    if (englishText != null) {
                        try {
                            // Same leading-zero trimming as in SectionAdapter.
                            englishText = Integer.toString(Integer.valueOf(englishText));
                        } catch (Exception ignored) {
                        }
                    }
                } else if (mode == 3) {
                    englishText = item.get("Mishnah");
                    hebrewText = item.get("Mishnah_hebrew");
                    if (englishText != null) {
                        try {
                            englishText = Integer.toString(Integer.valueOf(englishText));
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    englishText = item.get("tractate_name");
                    englishText = englishText.replace("_", " ");
                    hebrewText = item.get("tractate_name_heb");
                }
            }

            String resultText;
            if (AppUtils.safeEquals(displayMode2,
                    "hebrew")) {
                resultText = hebrewText;
                resultView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals(displayMode2,
                    "english")) {
                resultText = englishText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                if (useSecondaryLayout) {
                    resultText = englishText + " - " + hebrewText;
                } else {
                    resultText = englishText + "\n" + hebrewText;
                }
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) resultView).setText(resultText);

            return resultView;
        }
    }

    /**
     * Shows the tractate names by position from the tractateNames field. onSortModeChanged builds
     * this adapter from the same array it stores in that field.
     */
    private class TractateOrderAdapter extends ArrayAdapter {

        TractateOrderAdapter(Context context,
                             String[] values) {
            super(context, R.layout.item_quick_nav, values);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {

            View resultView = existingView;
            if (resultView == null) {
                int layoutRes = (isDropDown) ? itemLayout : dropDownLayout;

                resultView = LayoutInflater.from(activity).inflate(layoutRes,
                        container, false);
            }

            String resultText;
            if (AppUtils.safeEquals(displayMode2,
                    "hebrew")) {
                // Hebrew mode shows the plain-text form; "both" shows the name and its plain-text
                // form on two lines.
                resultText = ContentHelper.toPlainText(tractateNames[position]);
                ((TextView) resultView).setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals(displayMode2,
                    "english")) {
                resultText = tractateNames[position];
                ((TextView) resultView).setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                resultText = tractateNames[position] + "\n"
                        + ContentHelper.toPlainText(tractateNames[position]);
                ((TextView) resultView).setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) resultView).setText(resultText);

            return resultView;
        }

    }

    /**
     * Keeps its own option list and overrides getItem and getCount, since no list is passed to the
     * ArrayAdapter constructor. Drop-down rows use itemLayout and the closed spinner uses
     * spinnerLayout.
     */
    private class OptionAdapter extends ArrayAdapter {

        private ArrayList items;

        OptionAdapter(Context context, ArrayList values) {
            super(context, itemLayout);
            items = values;
        }

        @Override
        public Option getItem(int position) {
            return (Option) items.get(position);
        }

        @Override
        public int getCount() {
            return AppUtils.sizeOf(items);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {
            View view = existingView;
            if (view == null) {
                int layoutRes = (isDropDown) ? itemLayout : spinnerLayout;
                view = LayoutInflater.from(activity).inflate(layoutRes, container, false);
            }

            TextView textView = (TextView) view;
            textView.setText((((Option) items.get(position))).getLabel(view.getContext()));

            return textView;
        }
    }

    /**
     * Amud adapter for spinner14, filled by loadDafs or the daf callbacks. A display-mode
     * override, when set, replaces displayMode2, and the first-half flag tells onDafSelected which
     * index to update.
     */
    class DafAdapter extends ArrayAdapter {

        private final ArrayList items;

        private boolean showFirstHalf;

        private String displayModeOverride = null;

        DafAdapter(Context context, ArrayList values) {
            super(context, R.layout.item_quick_nav);
            items = values;
        }

        @Override
        public ContentValues getItem(int position) {
            // Returns null when no list is held.
            return items == null ? null : (ContentValues) AppUtils.elementAt(items,
                    Integer.valueOf(position));
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, false);
        }

        private View createView(int position, View existingView,
                                ViewGroup container, boolean isDropDown) {

            View resultView = existingView;
            if (resultView == null) {
                int layoutRes = (isDropDown) ? itemLayout : dropDownLayout;

                resultView = LayoutInflater.from(activity).inflate(layoutRes, container,
                        false);
            }

            ContentValues item = getItem(position);

            String hebrewText;
            String englishText;
            String resultText;

            String mode = displayMode2;
            if (displayModeOverride != null) {
                mode = displayModeOverride;
            }

            if (item == null) {
                hebrewText = "";
                englishText = "";
            } else {
                hebrewText = item.getAsString("hebrew");
                englishText = item.getAsString("english");
            }

            if (AppUtils.safeEquals(mode, "hebrew")) {
                resultText = hebrewText;
                resultView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else if (AppUtils.safeEquals(mode, "english")) {
                resultText = englishText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                // Outside Hebrew or English mode, both labels are shown on two lines.
                resultText = englishText + "\n" + hebrewText;
                resultView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ((TextView) resultView).setText(resultText);

            return resultView;
        }

        final void setDisplayModeOverride(String mode) {
            displayModeOverride = mode;
        }

        final void setShowFirstHalf(boolean showFirstHalf) {
            this.showFirstHalf = showFirstHalf;
        }

        public boolean isShowFirstHalf() {
            return showFirstHalf;
        }

    }

    /**
     * Reads the tab-separated numbering asset, skips its first row and derives halachaList and
     * dafList, then refreshes the values taken from the open page. The IO-thread loaders call it
     * on first use.
     */
    private void loadNumberingTables() {
        viewModel.numberingList =
                AppUtil.readDelimitedAsset(activity,
                        "ios_assets/yerushalmi_vilna_numbering.csv",
                        "\t");

        ArrayList halachas = new ArrayList();
        ArrayList dafs = new ArrayList();

        for (int i = 1; i < viewModel.numberingList.size(); ++i) {
            HashMap<String, Object> map = (HashMap<String, Object>) viewModel.numberingList.get(i);
            String ovhDaf = (String) AppUtils.getOrDefault(map,
                    "OVH Daf", "");

            String ovhHalachas = (String) AppUtils.getOrDefault(map,
                    "OVH Halacha", "");

            // Entries are "chapter:halacha" pairs separated by commas
            String[] ovhHalachas2 = ovhHalachas.split(",");
            // Worked: "1:2,1:3" yields two records, chapter "1" with halacha "2" and chapter "1"
            // with halacha "3", each with the row's daf, file name and tractate. Pieces without
            // exactly one colon are dropped.
            for (String ovhHalacha : ovhHalachas2) {
                String[] ovhHalacha2 = ovhHalacha.split(":");
                if (ovhHalacha2.length == 2) {
                    String chapter = ovhHalacha2[0];
                    String halacha = ovhHalacha2[1];

                    HashMap halachaMap = new HashMap();
                    halachaMap.put("daf", ovhDaf);
                    halachaMap.put("chapter", chapter);
                    halachaMap.put("halacha", halacha);
                    halachaMap.put("filename",
                            (String) AppUtils.getOrDefault(map, "File-name", null));
                    halachaMap.put("tractate", ((String) AppUtils.getOrDefault(map,
                            "Tractate", "")).toLowerCase(Locale.US));

                    halachas.add(halachaMap);
                }
            }

            // Each comma-separated daf gives one record. An empty column still gives one record
            // with daf "", because splitting "" yields one empty string.
            String[] vilnaDafs = ((String) AppUtils.getOrDefault(map,
                    "STD Vilna Daf", "")).split(",");

            for (String vilnaDaf : vilnaDafs) {
                HashMap dafMap = new HashMap();
                dafMap.put("daf", vilnaDaf);
                dafMap.put("filename", (String) AppUtils.getOrDefault(map, "File-name",
                        null));
                dafMap.put("tractate", ((String) (AppUtils.getOrDefault(map, "Tractate",
                        ""))).toLowerCase(Locale.US));

                dafs.add(dafMap);
            }
        }
        viewModel.halachaList = halachas;
        viewModel.dafList = dafs;

        updateCurrentChapterInfo();
    }

    /**
     * Opens only when tractate, chapter and file are all selected.
     */
    private void onOpenClicked(View view) {
        if (viewModel.tractateSelection.getValue() != null
                && viewModel.chapterSelection.getValue() != null
                && viewModel.fileSelection.getValue() != null
        ) {
            openTractateFile((String) viewModel.tractateSelection.getValue(),
                    (String) viewModel.chapterSelection.getValue(),
                    (String) viewModel.fileSelection.getValue());
        }
    }

    /**
     * Opens from the daf panel in one of three ways. Chapter mode opens the chapter's file. Mode 2
     * first records a standard location for the chosen daf, then opens its file. Any other case
     * opens the daf through openDafLocation.
     */
    private void onOpenTractateClicked(View view) {
        boolean isYerushalmi = PreferenceUtils.isPrefEqualTo(activity, R.string.pref_sort_by,
                R.string.sort_order);
        if (isYerushalmi && mode == 1 && viewModel.dafSelectionKey.getValue() != null
                && viewModel.dafFileKey.getValue() != null
                && viewModel.volumeSelection.getValue() != null) {
            String languageTag = LanguageSettings.resolveLanguageTag(activity, 1, true);
            openFile(((String) viewModel.dafFileKey.getValue()).replace("-vil-", languageTag), 1);
        } else if (isYerushalmi && mode == 2 && viewModel.halachaIndexSelection.getValue() != null
                && viewModel.volumeSelection.getValue() != null
                && viewModel.dafSelection.getValue() != null) {
            String languageTag = LanguageSettings.resolveLanguageTag(activity, 1, true);
            String fileKey = ((ContentValues) viewModel.dafSelection.getValue()).get("key").toString();
            String dafName = ((ContentValues) viewModel.dafSelection.getValue()).get("daf").toString();
            // The last character of the daf name is the amud
            int amudIndex = dafName.length() - 1;
            int dafNumber = Integer.parseInt(dafName.substring(0, amudIndex));
            String amud = dafName.substring(amudIndex);
            // Worked: daf "12b" gives number 12 and amud "b", so the location ends in
            // "-StandardVilnaLocation-012b". If the text before the last character is not a
            // number, parseInt throws NumberFormatException.
            String stdVilnaLocation = String.format("%s-StandardVilnaLocation-%03d%s", fileKey,
                    Integer.valueOf(dafNumber), amud);
            AppLog.info("stdVilnaLocation=" + stdVilnaLocation);
            AppState.setStdVilnaLocation(stdVilnaLocation);
            openFile(fileKey.replace("-vil-", languageTag), 1);
        } else if (viewModel.dafSelection.getValue() != null
                && viewModel.dafSelection.getValue() != null
                && viewModel.volumeSelection.getValue() != null) {
            openDafLocation((String) viewModel.volumeSelection.getValue(),
                    (ContentValues) viewModel.dafSelection.getValue());
        }
    }

    /**
     * Opens the entry selected in spinner10, whose key is a mishnah file name from
     * buildDayEntries, in language slot 2.
     */
    private void onChapterPickClicked(View view) {
        if (todayAdapter != null) {
            HashMap item = (HashMap) todayAdapter.getItem(binding.spinner10.getSelectedItemPosition());
            if (item != null) {
                String key = (String) item.get("key");
                if (key == null) {
                    return;
                }
                openFile(key, 2);
            }
        }
    }

    /**
     * Opens the day entry selected in spinner5 by its key, through openYomiYerushalmi when the
     * sort_by flag is on and openDafPage otherwise, then closes the panel.
     */
    private void onDafPickClicked(View view) {
        if (calendarAdapter != null) {
            HashMap item = (HashMap) calendarAdapter.getItem(binding.spinner5.getSelectedItemPosition());
            if (item != null) {
                String key = (String) item.get("key");
                if (key == null) {
                    return;
                } else if (PreferenceUtils.isPrefEqualTo(activity, R.string.pref_sort_by,
                        R.string.sort_order)) {
                    activity.openYomiYerushalmi(key);
                } else {
                    activity.openDafPage(key);
                }
                dismiss();
            }
        }
    }

    /**
     * Opens only when volume, chapter and verse are all set.
     */
    private void onVerseSearchClicked(View view) {
        if (viewModel.volumeFilter.getValue() != null
                && viewModel.chapterFilter.getValue() != null
                && viewModel.verseSelection.getValue() != null
        ) {
            onVerseSelected((String) viewModel.volumeFilter.getValue(),
                    (String) viewModel.chapterFilter.getValue(),
                    (HashMap) viewModel.verseSelection.getValue());
        }
    }

    /**
     * Opens the verse's file in language slot 3, anchored and highlighted at its verse id. A
     * missing id, or one ending in "s-1", opens the file with no anchor and no highlight.
     */
    private void onVerseSelected(String volumeName, String chapterName, HashMap verseData) {
        String file = (String) verseData.get("file");
        String alignId = (String) verseData.get("verse_id");
        boolean override = true;

        if ((alignId == null) || alignId.endsWith("s-1")) {
            alignId = null;
            override = false;
        }

        openFileInternal(file, 3, alignId, override);
    }

    /**
     * Toolbar listener; only the back button closes the panel.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.toolbar_back_button) {
                dismiss();
            }
        }
    }

    /**
     * Runs on the IO thread. It walks fifteen days, from seven days back to seven days ahead, and
     * asks a fresh calculator, its flag set from sort_by, for each day's daf text. Each text
     * becomes a key, three labels and a today flag.
     */
    private ArrayList buildHebrewDayEntries() {

        NumberFormat.getNumberInstance().setMinimumIntegerDigits(3);
        DafYomiCalculator dafCalculator = new DafYomiCalculator();
        boolean isHorder = PreferenceUtils.isPrefEqualTo(activity, R.string.pref_sort_by,
                R.string.sort_order);

        HebrewCalendarDate hebrewDateForCalendar = new HebrewCalendarDate();
        dafCalculator.setDate(hebrewDateForCalendar);
        dafCalculator.setYerushalmi(isHorder);

        ArrayList entries = new ArrayList();

        Calendar currentDate = hebrewDateForCalendar.getCalendar();
        // Subtract 7 days from the current date to get one week earlier
        currentDate.add(Calendar.DATE, -7);

        for (int i = 0; i < 15; i++) {
            hebrewDateForCalendar.setCalendar(currentDate);
            dafCalculator.setDate(hebrewDateForCalendar);
            String isoDate = dafCalculator.getDafYomi();

            String tractateName;
            if (isoDate != null) {
                String[] parts = isoDate.split(" ");
                if (AppUtils.arrayLength(parts) == 0) {
                    continue;
                }

                // Worked: "A B 12" has three parts, so the name is "A B"; "A 12" gives "A". The
                // last part is parsed as the number in the Hebrew label.
                if (AppUtils.arrayLength(parts) == 3) {
                    tractateName = String.format(Locale.US, "%s %s", parts[0], parts[1]);
                } else {
                    tractateName = parts[0];
                }

                String cal = formatDayLabel(activity, currentDate);

                String entry = String.format(Locale.US, "%s - %s", isoDate, cal);

                // The leading U+200E left-to-right mark keeps the Hebrew label laid out left to
                // right.
                String entryHebrew = String.format(Locale.US, "\u200E%s %s - %s", IosLocalizer.translate(tractateName),
                        HebrewCalendarDate.formatHebrewNumber(Integer.valueOf(parts[parts.length - 1])), cal);

                String entry2 = String.format(Locale.US, "%s - %s\n%s %s", isoDate, cal, IosLocalizer.translate(tractateName),
                        HebrewCalendarDate.formatHebrewNumber(Integer.valueOf(parts[parts.length - 1])));

                HashMap map = new HashMap();
                map.put("key", isoDate);
                map.put("english", entry);
                map.put("hebrew", entryHebrew);
                map.put("both", entry2);
                // The today flag is true only when the English label contains the literal text
                // "Today", which depends on the string formatDayLabel returns.
                map.put("isToday", Boolean.toString(entry.contains("Today")));
                entries.add(map);
            }

            currentDate.add(Calendar.DATE, 1);
        }

        return entries;
    }

    /**
     * Collects the buildDayEntries rows for fifteen days, from seven before today to seven after.
     * Each day may add zero, one or two rows.
     */
    private ArrayList buildCalendarEntries() {
        ArrayList entries = new ArrayList();
        Calendar currentDate = Calendar.getInstance();
        // Subtract 7 days from the current date to get one week earlier
        currentDate.add(Calendar.DATE, -7);

        for (int i = 0; i < 15; i++) {
            ArrayList it = buildDayEntries(activity, currentDate, true);
            entries.addAll(it);

            currentDate.add(Calendar.DATE, 1);

        }

        return entries;
    }

    /**
     * Shared formatter that formatDayLabel creates on first use.
     */
    private static SimpleDateFormat dayFormat;

    /**
     * Turns a date into up to two Mishnah rows. The day number since the cycle start picks two
     * sequence IDs, and each ID with a matching record adds a row keyed by that record's file
     * name.
     */
    public static ArrayList buildDayEntries(
            Context context, Calendar day, boolean showBothLanguages) {
        String cal = formatDayLabel(context, day);

        LearningPlanHelper dailyLearningSettings = LearningPlanHelper.getInstance(context, null);
        Calendar cycleStartCal = dailyLearningSettings.getCycleStartCalendar();

        // The count is inclusive: the cycle start day itself gives 1.
        long years = dailyLearningSettings.daysBetween(cycleStartCal, day) + 1;

        long firstDayNumber = 0;
        long secondDayNumber = 0;

        // Worked: day 1 gives IDs 2 and 1, day 721 gives 1442 and 1441, and day 724 gives 1443 and
        // 1442.
        if (years < 722) {
            firstDayNumber = years * 2;
            secondDayNumber = firstDayNumber - 1;
        } else if (years > 723) {
            firstDayNumber = years * 2 - 5;
            secondDayNumber = firstDayNumber - 1;
        } else if (years == 722 || years == 723) {
            // Days 722 and 723 both map to the same single entry
            firstDayNumber = 1442;
            // Both lookups below then use the same ID, so a match produces two identical rows.
            secondDayNumber = firstDayNumber;
        }

        final long secondDayNumber2 = secondDayNumber;
        ArrayList tractate = CollectionUtils.filter(dailyLearningSettings.getMishnahSequence(),
                obj -> matchesDayId(secondDayNumber2, (HashMap) obj));
        ArrayList entries = new ArrayList();
        if (AppUtils.sizeOf(tractate) > 0) {
            HashMap<String, String> option = (HashMap<String, String>) tractate.get(0);

            String entry;
            String entryHebrew;
            if (showBothLanguages) {
                entry = String.format(Locale.US, "%s - %s",
                        formatTractateLabel(option, false), cal);

                entryHebrew = String.format(Locale.US, "\u200E%s - %s",
                        formatTractateLabel(option, true), cal);
            } else {
                entry = String.format(Locale.US, "%s", formatTractateLabel(option, false));
                entryHebrew = String.format(Locale.US, "\u200E%s", formatTractateLabel(option,
                        true));
            }

            String entry2 = String.format(Locale.US, "%s\n%s",
                    entry, formatTractateLabel(option, true));

            HashMap map = new HashMap();
            map.put("key", (String) option.get("fileName"));
            map.put("english", entry);
            map.put("hebrew", entryHebrew);
            map.put("both", entry2);
            map.put("isToday", Boolean.toString(entry.contains("Today")));
            entries.add(map);
        }

        // The lower ID was looked up first, so the rows come out in sequence order.
        long start = firstDayNumber;
        tractate = CollectionUtils.filter(dailyLearningSettings.getMishnahSequence(),
                obj -> matchesDayId(start, (HashMap) obj));

        if (AppUtils.sizeOf(tractate) > 0) {
            HashMap<String, String> option = (HashMap<String, String>) tractate.get(0);

            String entry;
            String entryHebrew;
            if (showBothLanguages) {
                entry = String.format(Locale.US, "%s - %s",
                        formatTractateLabel(option, false), cal);

                entryHebrew = String.format(Locale.US, "\u200E%s - %s",
                        formatTractateLabel(option, true), cal);
            } else {
                entry = String.format(Locale.US, "%s", formatTractateLabel(option, false));
                entryHebrew = String.format(Locale.US, "\u200E%s", formatTractateLabel(option,
                        true));
            }

            String entry2 = String.format(Locale.US, "%s\n%s",
                    entry, formatTractateLabel(option, true));
            HashMap map = new HashMap();
            map.put("key", (String) option.get("fileName"));
            map.put("english", entry);
            map.put("hebrew", entryHebrew);
            map.put("both", entry2);
            map.put("isToday", Boolean.toString(entry.contains("Today")));
            entries.add(map);
        }

        return entries;
    }

    /**
     * Formats "name chapter:mishnah" with underscores in the name shown as spaces. The English
     * form parses both numbers, so "03" and "07" show as 3:7, and a non-numeric value throws
     * NumberFormatException. The Hebrew form uses the stored strings as they are.
     */
    private static String formatTractateLabel(HashMap map, boolean isHebrew) {
        String chapter = (String) (map.get(isHebrew ? "Chapter_hebrew" : "Chapter"));
        String mishnah = (String) (map.get(isHebrew ? "Mishnah_hebrew" : "Mishnah"));
        String tractateName = ((String) (map.get(isHebrew ? "tractate_name_heb" :
                "tractate_name"))).replace("_", " ");

        return isHebrew ? String.format(Locale.US, "%s %s:%s", tractateName,
                chapter, mishnah) : String.format(Locale.US, "%s %d:%d", tractateName,
                Long.valueOf(chapter), Integer.valueOf(mishnah));
    }

}
