/*
 * Brings older weekly analytics indices in Elasticsearch up to the keyword field types that both
 * the index template and the newest weekly index declare, and returns the names of the indices it
 * could not handle. A run is admitted in this JVM by an atomic flag, then across servers by a lock
 * document that is written only at the version this run last wrote, so a run that lost the lock
 * fails with a conflict instead of overwriting it. The run first settles copies left by an
 * interrupted run, then compares each weekly index with the newest one. Each index that differs is
 * reindexed into a copy, the alias moves to the copy, and the copy is cloned back to the original
 * name before the alias moves again. The lock is renewed before every destructive step.
 */
package io.melbetro.analytics.elasticsearch.upgrade;

import io.melbetro.analytics.elasticsearch.model.AnalyticsMigrationRunningException;
import io.melbetro.analytics.elasticsearch.model.ElasticsearchResponse;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This migration retypes the weekly analytics indices older than the newest
 * one: the fields that the index template types as keyword, and that the
 * newest index types as keyword, get this type in the older indices too.
 *
 * Each weekly index to migrate is reindexed into a copy created with the
 * retyped mappings, then the copy is cloned back to the original name and the
 * alias is moved along.
 *
 * A lock document is held while running, so that only one run migrates at a
 * time. The indices that fail are left as they are and returned.
 */
@Service
public class AnalyticsIndexTypeMigrationService {

  /**
   * Copies are named with this prefix plus the weekly index name, and the lock index is this
   * prefix plus the index prefix plus "-lock", so the weekly name pattern never matches either of
   * them.
   */
  public static final String    MIGRATION_INDEX_PREFIX = "migration-";

  // A lock not renewed for this long can be taken over by another run
  public static final long      LOCK_EXPIRY_MS         = 10 * 60 * 1000L;

  private static final Log      LOG                    = ExoLogger.getLogger(AnalyticsIndexTypeMigrationService.class);

  /**
   * Action name used to filter the tasks API listing, so that cancelCopies only sees reindex
   * tasks.
   */
  private static final String   REINDEX_ACTION         = "indices:data/write/reindex";

  /**
   * Path of the only lock document, with id "run" in the lock index; createLock creates the same
   * id through the _create endpoint.
   */
  private static final String   LOCK_DOCUMENT          = "/_doc/run";

  /**
   * Error type Elasticsearch reports when _create finds the document already there, or when
   * if_seq_no/if_primary_term no longer match; the lock code looks for it in the exception
   * message.
   */
  private static final String   LOCK_CONFLICT          = "version_conflict_engine_exception";

  /**
   * Field of the lock document holding the writer's clock in milliseconds; takeLock subtracts it
   * from the current time to get the lock's age.
   */
  private static final String   TIMESTAMP              = "timestamp";

  private static final String   PROPERTIES             = "properties";

  private static final String   MAPPINGS               = "mappings";

  private static final String   SETTINGS               = "settings";

  private static final String   NUMBER_OF_REPLICAS     = "number_of_replicas";

  private static final String   AUTO_EXPAND_REPLICAS   = "auto_expand_replicas";

  private static final String   ALIASES                = "aliases";

  private static final String   TYPE                   = "type";

  private static final String   TEXT_TYPE              = "text";

  private static final String   KEYWORD_TYPE           = "keyword";

  private static final String   INDEX                  = "index";

  /**
   * Appended by readIndices to bare index names only, so that a missing index or a wildcard
   * matching nothing comes back as an empty object; exists() and carriesAlias() rely on this.
   */
  private static final String   LIST_OPTIONS           = "?allow_no_indices=true&ignore_unavailable=true";

  // The progress is logged every time the reindex is checked this many times
  private static final int      PROGRESS_POLLS         = 30;

  @Autowired
  private ElasticsearchAnalyticsStorage     storage;

  @Autowired
  private ElasticsearchConfiguration        configuration;

  // Delay between two checks of a running task
  private long                  taskPollPeriodMs       = 1000;

  /**
   * Admits one run per service instance; the lock fields below are only read and written by the
   * run it lets in, and the lock document covers the other servers.
   */
  private final AtomicBoolean   running = new AtomicBoolean();

  // Lock taken while running, so that multiple instances do not migrate a same
  // weekly index and the aliases stay consistent
  private String                lock;

  /**
   * True only after a write of the lock document succeeded and no conflict was seen since;
   * releaseLock deletes nothing while it is false.
   */
  private boolean               lockHeld;

  /**
   * Together with lockPrimaryTerm, the version returned by this run's last lock write; every
   * overwrite and the final delete are conditioned on it.
   */
  private long                  lockSeqNo;

  private long                  lockPrimaryTerm;

  /**
   * A second concurrent caller on this instance fails at once; the flag is reset in finally, so an
   * exception in the run does not block later calls.
   */
  public List<String> migrate() {
    if (!running.compareAndSet(false, true)) {
      throw new AnalyticsMigrationRunningException("The migration of the analytics indices is running in this server");
    }
    try {
      return migrateWeeklyIndices();
    } finally {
      running.set(false);
    }
  }

  /**
   * Works in two passes: the indices to migrate are chosen from a single read of every index
   * behind the alias, then each one is read again and migrated on its own, so one failure does not
   * stop the others.
   */
  private List<String> migrateWeeklyIndices() {
    String prefix = configuration.getIndexPrefix();
    String alias = configuration.getIndexAlias();

    // For the index prefix "analytics" the lock index is "migration-analytics-lock".
    this.lock = MIGRATION_INDEX_PREFIX + prefix + "-lock";

    long start = System.currentTimeMillis();
    // Called outside the try, so releaseLock does not run when another run holds a fresh lock; in
    // that case lockHeld is false anyway.
    takeLock();
    try {
      LOG.info("Start upgrade: migration of the analytics indices to the keyword fields of the index template");

      // Take over the copies stopped halfway, or deletes them
      List<String> failedIndices = new ArrayList<>(resumeInterruptedMigrations(prefix, alias));

      // The GET index API returns, per index behind the alias, its aliases, mappings and settings,
      // which is all getMappingsToMigrate needs.
      JSONObject indices = readIndices(alias);
      TreeSet<String> weeklyIndices = getWeeklyIndices(indices, prefix);

      // Only the indices whose field types differ from the newest one are
      // migrated
      List<String> indicesToMigrate = new ArrayList<>();
      for (String index : weeklyIndices) {
        List<String> retypedFields = new ArrayList<>();
        List<String> keptFields = new ArrayList<>();
        // Fills the two lists as a side effect and returns null when nothing is retyped, which is
        // always the case for the newest index.
        JSONObject mappings = getMappingsToMigrate(indices, prefix, index, retypedFields, keptFields);
        if (!keptFields.isEmpty()) {
          LOG.warn("Analytics index '{}' keeps fields that differ from the ones of the newest index and that are not migrated: {}",
                   index,
                   keptFields);
        }
        // An index whose interrupted migration could not be settled is not migrated again in the
        // same run.
        if (mappings != null && !failedIndices.contains(index)) {
          LOG.info("Analytics index '{}' is to migrate: {}", index, retypedFields);
          indicesToMigrate.add(index);
        }
      }
      LOG.info("Total analytics indices: {}, to migrate: {}", weeklyIndices.size(), indicesToMigrate.size());

      int migrated = 0;
      int skipped = 0;
      // Counts every attempted index, including skipped and failed ones, so it reaches the size of
      // indicesToMigrate by the end of the loop.
      int position = 0;
      for (String index : indicesToMigrate) {
        position++;
        long indexStart = System.currentTimeMillis();
        try {
          // Throws AnalyticsMigrationRunningException when another run took the lock over; it ends
          // the whole run through the first catch below.
          renewLock();

          // The mappings are read again, with the ones of the newest index,
          // right before migrating
          JSONObject mappings =
                              getMappingsToMigrate(readWithNewestIndex(index, prefix, alias),
                                                   prefix,
                                                   index,
                                                   new ArrayList<>(),
                                                   new ArrayList<>());
          if (mappings == null) {
            skipped++;
            LOG.info("Analytics index '{}' ({}/{}) is not to migrate any more: deleted, or with the expected types",
                     index,
                     position,
                     indicesToMigrate.size());
            continue;
          }

          LOG.info("Migrating analytics index '{}' ({}/{})", index, position, indicesToMigrate.size());
          migrateIndex(index, mappings, alias);
          migrated++;
          // The failed count also includes the indices whose resumption failed.
          LOG.info("PROGRESS:: analytics index '{}' migrated in {} ms: {}/{} processed, {} failed",
                   index,
                   System.currentTimeMillis() - indexStart,
                   position,
                   indicesToMigrate.size(),
                   failedIndices.size());
        } catch (AnalyticsMigrationRunningException e) { // NOSONAR
          // Another run took over the lock: the current one stops instead of
          // fighting on the aliases
          throw e;
        } catch (Exception e) { // NOSONAR
          LOG.warn("Error migrating analytics index '{}'. It is left as it is and handled again at the next start. Continue to migrate other indices",
                   index,
                   e);
          failedIndices.add(index);
          // Removes the copy only while it does not carry the alias; a copy that already serves
          // reads is kept for the next run to resume.
          deleteUnfinishedCopy(index);
        }
      }

      LOG.info("End migration of the analytics indices: total={} to migrate={} succeeded={} skipped={} error={} {}. It took {} ms",
               weeklyIndices.size(),
               indicesToMigrate.size(),
               migrated,
               skipped,
               failedIndices.size(),
               failedIndices,
               System.currentTimeMillis() - start);
      // Holds the resumption failures first, then the migration failures; it is empty when every
      // index succeeded.
      return failedIndices;
    } finally {
      // Does nothing when the lock was lost, so another run's lock document is left in place.
      releaseLock();
    }
  }

  /**
   * Returns true when there is no weekly index, or when the newest weekly index
   * types every keyword field of the index template as keyword.
   */
  public boolean isNewestIndexTypedAsTheTemplate() {
    String prefix = configuration.getIndexPrefix();
    TreeSet<String> weeklyIndices = getWeeklyIndices(readIndices(configuration.getIndexAlias()), prefix);
    if (weeklyIndices.isEmpty()) {
      return true;
    }
    String newestIndex = weeklyIndices.last();
    // The name contains "/", so readIndices sends it without the list options; when the newest
    // index has no properties, every template keyword field counts as untyped.
    JSONObject newestProperties = readIndices(newestIndex + "/_mapping").getJSONObject(newestIndex)
                                                                        .getJSONObject(MAPPINGS)
                                                                        .optJSONObject(PROPERTIES, new JSONObject());

    // A field missing from the newest mapping gives an empty type, so the method returns false for
    // it; a template with no keyword field gives true.
    for (String field : getTemplateKeywordFields()) {
      if (!KEYWORD_TYPE.equals(newestProperties.optJSONObject(field, new JSONObject()).optString(TYPE))) {
        LOG.info("Analytics index '{}', the newest one, does not type '{}' as the index template does: the older indices are migrated once an index created by the template is the newest one",
                 newestIndex,
                 field);
        return false;
      }
    }
    return true;
  }

  /**
   * Expects the composable template layout template.mappings.properties, and getJSONObject throws
   * JSONException when a level is missing. Only top-level fields are checked, and the template is
   * parsed again on each call.
   */
  private TreeSet<String> getTemplateKeywordFields() {
    JSONObject templateProperties = new JSONObject(configuration.getIndexTemplateMapping()).getJSONObject("template")
                                                                                          .getJSONObject(MAPPINGS)
                                                                                          .getJSONObject(PROPERTIES);
    TreeSet<String> fields = new TreeSet<>();
    for (String field : templateProperties.keySet()) {
      if (KEYWORD_TYPE.equals(templateProperties.getJSONObject(field).optString(TYPE))) {
        fields.add(field);
      }
    }
    return fields;
  }

  private void takeLock() {
    // Reset before anything is written, so that a failure inside takeLock leaves releaseLock with
    // nothing to delete.
    lockHeld = false;
    createLockIndex();
    if (createLock()) {
      return;
    }

    // The lock is held by another run: it is taken over only once it was not
    // renewed for LOCK_EXPIRY_MS
    ElasticsearchResponse read = storage.sendGetRequest(lock + LOCK_DOCUMENT, false);
    // A 404 means the holder released the lock after the failed _create; only one more creation
    // attempt is made.
    if (read.getStatusCode() == 404) {
      // The lock was deleted between the failed creation and this read
      if (createLock()) {
        return;
      }
      throw new AnalyticsMigrationRunningException("The migration of the analytics indices is running: its lock was just taken");
    }
    if (read.getStatusCode() != 200) {
      throw new IllegalStateException("The lock of the migration of the analytics indices cannot be read: " + read.getMessage());
    }

    JSONObject held = new JSONObject(read.getMessage());
    // Can be negative when the holder's clock is ahead of this server's; such a lock still counts
    // as fresh.
    long heldFor = System.currentTimeMillis() - held.getJSONObject("_source").getLong(TIMESTAMP);
    // A lock renewed 120000 ms ago is refused, and 600000 - 120000 = 480000 ms is passed to the
    // exception; one renewed 700000 ms ago is taken over. Math.max keeps that value at most
    // LOCK_EXPIRY_MS when heldFor is negative.
    if (heldFor < LOCK_EXPIRY_MS) {
      throw new AnalyticsMigrationRunningException("The migration of the analytics indices is running, or was stopped: its lock was renewed "
          + heldFor + " ms ago", LOCK_EXPIRY_MS - Math.max(heldFor, 0));
    }

    // The lock is overwritten only at the version read: if another run takes
    // it over first, this one stops
    lockSeqNo = held.getLong("_seq_no");
    lockPrimaryTerm = held.getLong("_primary_term");
    writeLock("The migration of the analytics indices is running: its lock was just taken over");
    LOG.info("The lock of the migration of the analytics indices was not renewed for {} ms: it is taken over", heldFor);
  }

  /**
   * Creates a one-shard index with zero to one replicas; when another server creates it at the
   * same moment, the resulting resource_already_exists_exception is tolerated.
   */
  private void createLockIndex() {
    if (exists(lock)) {
      return;
    }
    try {
      storage.sendPutRequest(lock,
                             "{\"settings\":{\"" + INDEX + "\":{\"number_of_shards\":1,\"" + AUTO_EXPAND_REPLICAS + "\":\"0-1\"}}}");
    } catch (IllegalStateException e) { // NOSONAR
      // Created by another instance in the meantime
      if (!StringUtils.contains(e.getMessage(), "resource_already_exists_exception")) {
        throw e;
      }
    }
  }

  /**
   * Returns false only on a version conflict, meaning the document already exists; any other error
   * propagates. refresh=true makes the write visible before the request returns.
   */
  private boolean createLock() {
    try {
      keepLock(storage.sendPutRequest(lock + "/_create/run?refresh=true", lockContent()));
      return true;
    } catch (IllegalStateException e) { // NOSONAR
      if (StringUtils.contains(e.getMessage(), LOCK_CONFLICT)) {
        return false;
      }
      throw e;
    }
  }

  /**
   * A conflict means another run wrote the lock since this run's last write; lockHeld is cleared
   * so that this run's finally block leaves that lock alone, and the refusal becomes the exception
   * message.
   */
  private void writeLock(String refusal) {
    try {
      keepLock(storage.sendPutRequest(lock + LOCK_DOCUMENT + "?refresh=true&if_seq_no=" + lockSeqNo + "&if_primary_term="
          + lockPrimaryTerm, lockContent()));
    } catch (IllegalStateException e) { // NOSONAR
      if (StringUtils.contains(e.getMessage(), LOCK_CONFLICT)) {
        lockHeld = false;
        throw new AnalyticsMigrationRunningException(refusal);
      }
      throw e;
    }
  }

  /**
   * Each successful write advances _seq_no, so the next conditional write or delete must use the
   * values stored here.
   */
  private void keepLock(ElasticsearchResponse written) {
    JSONObject version = new JSONObject(written.getMessage());
    lockSeqNo = version.getLong("_seq_no");
    lockPrimaryTerm = version.getLong("_primary_term");
    lockHeld = true;
  }

  /**
   * Called before each delete, alias change and cancellation, and every PROGRESS_POLLS polls of a
   * reindex; if a step between two renewals lasts longer than LOCK_EXPIRY_MS, another run can take
   * the lock over.
   */
  private void renewLock() {
    writeLock("The lock of the migration of the analytics indices was taken over by another run: this one stops");
  }

  private void releaseLock() {
    if (!lockHeld) {
      return;
    }
    // Cleared before the delete, so a failed delete is not retried by this run.
    lockHeld = false;
    try {
      // Conditioned on the last version written, so a lock that another run took over is not
      // deleted.
      storage.sendDeleteRequest(lock + LOCK_DOCUMENT + "?refresh=true&if_seq_no=" + lockSeqNo + "&if_primary_term=" + lockPrimaryTerm);
    } catch (Exception e) { // NOSONAR
      // The next run takes over an abandoned lock once LOCK_EXPIRY_MS elapsed
      LOG.warn("The lock of the migration of the analytics indices could not be released: the next run takes it over once it is {} ms old",
               LOCK_EXPIRY_MS,
               e);
    }
  }

  /**
   * Uses this server's clock, which other servers compare with their own in takeLock.
   */
  private static String lockContent() {
    return new JSONObject().put(TIMESTAMP, System.currentTimeMillis()).toString();
  }

  private JSONObject readWithNewestIndex(String index, String prefix, String alias) {
    // The path contains "/", so it is sent as is; the answer lists only the indices that still
    // carry the alias.
    TreeSet<String> weeklyIndices = getWeeklyIndices(readIndices("_alias/" + alias), prefix);
    if (!weeklyIndices.contains(index)) {
      // An empty object makes getMappingsToMigrate return null, and the caller counts the index as
      // skipped.
      return new JSONObject();
    }
    // Reads the mappings of the index and of the newest index in one request, in the same shape
    // getMappingsToMigrate reads from the first pass.
    return readIndices(index + "," + weeklyIndices.last() + "/_mapping?ignore_unavailable=true");
  }

  private List<String> resumeInterruptedMigrations(String prefix, String alias) {
    List<String> failedIndices = new ArrayList<>();
    // The copies of the migrated indices are named with MIGRATION_INDEX_PREFIX
    // plus the name of the weekly index
    JSONObject copies = readIndices(MIGRATION_INDEX_PREFIX + prefix + "_*");
    // Full-name match: only the prefix "migration-" plus a weekly name is kept; for the prefix
    // "analytics", that is "migration-analytics_" followed by four, two and two digits.
    Pattern copyName = Pattern.compile(Pattern.quote(MIGRATION_INDEX_PREFIX) + weeklyIndexName(prefix));
    // Name order keeps the handling order stable, and the copied key set is iterated instead of
    // the JSON object.
    for (String copy : new TreeSet<>(copies.keySet())) {
      if (!copyName.matcher(copy).matches()) {
        continue;
      }
      String index = copy.substring(MIGRATION_INDEX_PREFIX.length());
      try {
        renewLock();
        if (carriesAlias(copy, alias)) {
          // The migration was stopped after the alias moved to the copy: the
          // copy takes the original name
          LOG.info("Analytics index '{}': resuming its migration from its copy '{}'", index, copy);
          takeOriginalName(index, copy, alias);
        } else if (exists(copy)) {
          // The copy does not carry the alias: the migration stopped before
          // it, the copy is deleted once its reindex is cancelled
          LOG.info("Analytics index '{}': deleting its unfinished copy '{}'", index, copy);
          cancelCopies(copy);
          storage.sendDeleteRequest(copy);
        }
      } catch (AnalyticsMigrationRunningException e) { // NOSONAR
        throw e;
      } catch (Exception e) { // NOSONAR
        LOG.warn("Error resuming the migration of the analytics index '{}'. It is handled again at the next start",
                 index,
                 e);
        failedIndices.add(index);
      }
    }
    return failedIndices;
  }

  /**
   * Until the alias swap, a failure leaves the copy without the alias, and deleteUnfinishedCopy
   * deletes it. After the swap, reads go through the copy until takeOriginalName gives the data
   * back its original name.
   */
  private void migrateIndex(String index, JSONObject mappings, String alias) {
    String copy = MIGRATION_INDEX_PREFIX + index;

    JSONObject indexSettings =
                             readIndices(index + "/_settings").getJSONObject(index)
                                                              .getJSONObject(SETTINGS)
                                                              .getJSONObject(INDEX);

    // The copy follows the shards, replicas and mapping settings of the weekly
    // index, without refresh while the documents are copied
    JSONObject copySettings = new JSONObject();
    // The clone in takeOriginalName gives the final index the copy's primary shard count, so
    // keeping the original count here preserves it.
    copySettings.put("number_of_shards", indexSettings.optString("number_of_shards", "1"));
    putReplicas(copySettings, indexSettings);
    if (indexSettings.has("mapping")) {
      copySettings.put("mapping", indexSettings.getJSONObject("mapping"));
    }
    // Disables periodic refresh during the bulk copy; the explicit refresh below makes every
    // document countable, and the clone gets the setting back to its default later.
    copySettings.put("refresh_interval", "-1");

    JSONObject copyDefinition = new JSONObject();
    copyDefinition.put(SETTINGS, new JSONObject().put(INDEX, copySettings));
    copyDefinition.put(MAPPINGS, mappings);
    storage.sendPutRequest(copy, copyDefinition.toString());

    copyDocuments(index, copy);
    storage.sendPostRequest(copy + "/_refresh", null);
    // The copy stays unaliased if the counts differ, so the thrown exception leads to its
    // deletion.
    checkSameCount(index, copy);

    // The alias moves to the copy and the weekly index is removed from it
    renewLock();
    // Both actions apply atomically in one request; remove_index deletes the weekly index itself,
    // so reads through the alias switch to the copy with no gap.
    storage.sendPostRequest("_aliases", aliasSwap(copy, index, alias));
    takeOriginalName(index, copy, alias);
  }

  private void takeOriginalName(String index, String copy, String alias) {
    // The original index is deleted, then the copy is cloned to its name.
    // Write is blocked on the copy, as the clone requires.
    if (exists(index)) {
      // The index holding the original name is deleted only while the copy carries the alias, that
      // is, while the data stays reachable.
      if (!carriesAlias(copy, alias)) {
        throw new IllegalStateException("The copy " + copy + " does not carry the alias any more: " + index
            + " is left as it is");
      }
      renewLock();
      storage.sendDeleteRequest(index);
    }
    // A clone needs a read-only source, hence the write block; the clone inherits the block and
    // the refresh_interval of -1, and both are reset to null below.
    storage.sendPutRequest(copy + "/_settings", "{\"" + INDEX + ".blocks.write\":true}");
    JSONObject copySettings =
                            readIndices(copy + "/_settings").getJSONObject(copy).getJSONObject(SETTINGS).getJSONObject(INDEX);
    JSONObject cloneSettings = new JSONObject();
    // Reads the copy's own replica settings so that the clone does not take over the copy's values
    // unchanged.
    putReplicas(cloneSettings, copySettings);
    storage.sendPostRequest(copy + "/_clone/" + index, new JSONObject().put(SETTINGS, new JSONObject().put(INDEX, cloneSettings))
                                                                        .toString());

    // The copy loses the alias only once the clone is verified, otherwise the
    // clone is deleted and the analytics keep reading the copy.
    try {
      ElasticsearchResponse health = storage.sendGetRequest("_cluster/health/" + index + "?wait_for_status=yellow&timeout=120s");
      // A response without "timed_out" is treated as a timeout.
      if (new JSONObject(health.getMessage()).optBoolean("timed_out", true)) {
        throw new IllegalStateException("The clone " + index + " of " + copy + " is not available");
      }
      checkSameCount(copy, index);
      // Setting null restores the default values for both settings on the clone.
      storage.sendPutRequest(index + "/_settings", "{\"" + INDEX + ".blocks.write\":null,\"" + INDEX
          + ".refresh_interval\":null}");
    } catch (Exception e) {
      deleteUnusableClone(index, copy, alias);
      throw e;
    }

    renewLock();
    // Adds the alias to the clone and deletes the copy in one atomic request, so the copy does not
    // outlive a completed migration.
    storage.sendPostRequest("_aliases", aliasSwap(index, copy, alias));
  }

  /**
   * A missing or "false" auto_expand_replicas copies number_of_replicas, with "0" as the default;
   * a range such as "0-1" is copied instead, without a fixed count.
   */
  private void putReplicas(JSONObject settings, JSONObject sourceSettings) {
    String replicasRange = sourceSettings.optString(AUTO_EXPAND_REPLICAS, "false");
    if (StringUtils.equals(replicasRange, "false")) {
      settings.put(NUMBER_OF_REPLICAS, sourceSettings.optString(NUMBER_OF_REPLICAS, "0"));
    } else {
      settings.put(AUTO_EXPAND_REPLICAS, replicasRange);
    }
  }

  /**
   * Starts the reindex as a background task and polls it until the task reports completion, with
   * no time limit. The copy counts as failed when the task has an error, has no response, or lists
   * any failure.
   */
  private void copyDocuments(String index, String copy) {
    JSONObject reindex = new JSONObject();
    reindex.put("source", new JSONObject().put(INDEX, index));
    reindex.put("dest", new JSONObject().put(INDEX, copy));

    ElasticsearchResponse started = storage.sendPostRequest("_reindex?wait_for_completion=false", reindex.toString());
    String task = new JSONObject(started.getMessage()).getString("task");
    int polls = 0;
    JSONObject state;
    do {
      pause();
      state = new JSONObject(storage.sendGetRequest("_tasks/" + task).getMessage());
      polls++;
      // With the default 1000 ms period, the 30th, 60th and later polls renew the lock, which is
      // roughly every 30 s plus request time, well below LOCK_EXPIRY_MS.
      if (polls % PROGRESS_POLLS == 0 && !state.optBoolean("completed")) {
        renewLock();
        JSONObject status = state.optJSONObject("task", new JSONObject()).optJSONObject("status", new JSONObject());
        LOG.info("PROGRESS:: analytics index '{}': {}/{} documents copied",
                 index,
                 status.optLong("created"),
                 status.optLong("total"));
      }
    } while (!state.optBoolean("completed"));
    JSONObject result = state.optJSONObject("response");
    JSONArray failures = result == null ? null : result.optJSONArray("failures");
    if (state.has("error") || result == null || (failures != null && !failures.isEmpty())) {
      throw new IllegalStateException("The copy of " + index + " to " + copy + " failed: " + state);
    }
  }

  /**
   * Lists the reindex tasks of every node with their descriptions and cancels those that name the
   * copy in square brackets. The brackets keep a longer index name with the same beginning from
   * matching. It repeats, pausing and renewing the lock each time, until no task names the copy.
   */
  private void cancelCopies(String copy) {
    while (true) {
      JSONObject nodes =
                       new JSONObject(storage.sendGetRequest("_tasks?actions=" + REINDEX_ACTION + "&detailed=true").getMessage()).optJSONObject("nodes",
                                                                                                                                   new JSONObject());
      boolean cancelling = false;
      for (String node : nodes.keySet()) {
        JSONObject tasks = nodes.getJSONObject(node).optJSONObject("tasks", new JSONObject());
        for (String task : tasks.keySet()) {
          if (StringUtils.contains(tasks.getJSONObject(task).optString("description"), "[" + copy + "]")) {
            storage.sendPostRequest("_tasks/" + task + "/_cancel", null);
            cancelling = true;
          }
        }
      }
      if (!cancelling) {
        return;
      }
      renewLock();
      pause();
    }
  }

  /**
   * Runs after a failed migration; lock loss is passed on, and other errors are only logged,
   * because the next run's resumption deletes a copy that does not carry the alias.
   */
  private void deleteUnfinishedCopy(String index) {
    String copy = MIGRATION_INDEX_PREFIX + index;
    try {
      renewLock();
      if (exists(copy) && !carriesAlias(copy, configuration.getIndexAlias())) {
        cancelCopies(copy);
        storage.sendDeleteRequest(copy);
      }
    } catch (AnalyticsMigrationRunningException e) { // NOSONAR
      throw e;
    } catch (Exception e) { // NOSONAR
      LOG.warn("Analytics index '{}': its unfinished copy '{}' could not be deleted, the next run deletes it", index, copy, e);
    }
  }

  /**
   * Deletes the index at the original name only while the copy carries the alias, so the analytics
   * keep reading the copy.
   */
  private void deleteUnusableClone(String index, String copy, String alias) {
    try {
      if (carriesAlias(copy, alias)) {
        renewLock();
        storage.sendDeleteRequest(index);
      } else {
        // The copy does not carry the alias: the clone is left as it is
        LOG.warn("Analytics index '{}': its copy '{}' does not carry the alias any more, the index is left as it is", index, copy);
      }
    } catch (AnalyticsMigrationRunningException e) { // NOSONAR
      throw e;
    } catch (Exception e) { // NOSONAR
      LOG.warn("Analytics index '{}': the clone of its copy '{}' could not be deleted, the next run deletes it", index, copy, e);
    }
  }

  /**
   * Compares only the totals from _count, not the documents themselves; any difference throws.
   */
  private void checkSameCount(String source, String target) {
    long sourceCount = count(source);
    long targetCount = count(target);
    if (sourceCount != targetCount) {
      throw new IllegalStateException(target + " holds " + targetCount + " documents while " + source + " holds " + sourceCount);
    }
  }

  private long count(String index) {
    return new JSONObject(storage.sendGetRequest(index + "/_count").getMessage()).getLong("count");
  }

  /**
   * The GET answer is keyed by concrete index names, so an alias or wildcard name gives false
   * here.
   */
  private boolean exists(String index) {
    return readIndices(index).has(index);
  }

  /**
   * One GET answers both questions; a missing index gives false.
   */
  private boolean carriesAlias(String index, String alias) {
    JSONObject indices = readIndices(index);
    return indices.has(index) && indices.getJSONObject(index).optJSONObject(ALIASES, new JSONObject()).has(alias);
  }

  private JSONObject readIndices(String name) {
    // Paths such as "x/_settings" or "_alias/y" are sent unchanged, while a plain name or wildcard
    // gets LIST_OPTIONS.
    String uri = name.contains("/") ? name : name + LIST_OPTIONS;
    return new JSONObject(storage.sendGetRequest(uri).getMessage());
  }

  private static String aliasSwap(String added, String deleted, String alias) {
    // The index receiving the alias is never set as its write index.
    JSONObject add = new JSONObject().put(INDEX, added).put("alias", alias).put("is_write_index", false);
    JSONArray actions = new JSONArray();
    actions.put(new JSONObject().put("add", add));
    actions.put(new JSONObject().put("remove_index", new JSONObject().put(INDEX, deleted)));
    return new JSONObject().put("actions", actions).toString();
  }

  private static String weeklyIndexName(String prefix) {
    // The prefix is quoted, so regex characters in it are taken literally. When the digits form
    // year-month-day, string order is time order, which last() relies on to find the newest index.
    return Pattern.quote(prefix) + "_\\d{4}-\\d{2}-\\d{2}";
  }

  /**
   * Uses full matches, so copies, the lock index and names with extra suffixes are left out.
   */
  private static TreeSet<String> getWeeklyIndices(JSONObject indices, String prefix) {
    Pattern weeklyIndexName = Pattern.compile(weeklyIndexName(prefix));
    TreeSet<String> weeklyIndices = new TreeSet<>();
    for (String index : indices.keySet()) {
      if (weeklyIndexName.matcher(index).matches()) {
        weeklyIndices.add(index);
      }
    }
    return weeklyIndices;
  }

  /**
   * Returns null when the index is not a weekly index, is the newest one, or either index has no
   * properties. Otherwise it changes the properties of the given JSON in place, and returns that
   * mappings object only if at least one field was retyped.
   */
  private JSONObject getMappingsToMigrate(JSONObject indices, String prefix, String index, List<String> retypedFields, List<String> keptFields) {
    TreeSet<String> weeklyIndices = getWeeklyIndices(indices, prefix);
    if (!weeklyIndices.contains(index) || index.equals(weeklyIndices.last())) {
      return null;
    }
    JSONObject mappings = indices.getJSONObject(index).optJSONObject(MAPPINGS);
    JSONObject newestMappings = indices.getJSONObject(weeklyIndices.last()).optJSONObject(MAPPINGS);
    JSONObject properties = mappings == null ? null : mappings.optJSONObject(PROPERTIES);
    JSONObject newestProperties = newestMappings == null ? null : newestMappings.optJSONObject(PROPERTIES);
    if (properties == null || newestProperties == null) {
      return null;
    }

    // A field takes the definition of the newest index when the index template
    // and the newest index type it as keyword. The other differing fields are
    // kept as they are.
    TreeSet<String> templateKeywordFields = getTemplateKeywordFields();
    // Only top-level fields present in both indices are compared; a field found only in the older
    // index is left as it is and not reported.
    for (String field : new TreeSet<>(properties.keySet())) {
      JSONObject definition = properties.optJSONObject(field);
      JSONObject newestDefinition = newestProperties.optJSONObject(field);
      if (definition == null || newestDefinition == null) {
        continue;
      }
      // A definition without a type, such as an object with sub-properties, reads as "object"; the
      // has(TYPE) check below keeps such fields from being retyped.
      String type = definition.optString(TYPE, "object");
      String newestType = newestDefinition.optString(TYPE, "object");
      if (type.equals(newestType)) {
        continue;
      }
      // Text fields and fields without an explicit type are not retyped
      if (templateKeywordFields.contains(field) && KEYWORD_TYPE.equals(newestType) && !TEXT_TYPE.equals(type) && definition.has(TYPE)) {
        // Copied through its string form, so the returned mappings do not share an object with the
        // newest index's JSON.
        properties.put(field, new JSONObject(newestDefinition.toString()));
        retypedFields.add(field + ": " + type + " -> " + newestType);
      } else {
        keptFields.add(field + ": " + type + " / " + newestType);
      }
    }
    return retypedFields.isEmpty() ? null : mappings;
  }

  private void pause() {
    try {
      Thread.sleep(taskPollPeriodMs);
    } catch (InterruptedException e) {
      // The interrupt flag is set again before converting the interruption, so code up the stack
      // can still see it; the migration loop treats the exception as a failure of the current
      // index.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("The migration of the analytics indices was interrupted", e);
    }
  }

}
