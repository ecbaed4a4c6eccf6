/*
 * Robolectric tests run the updater against a MockWebServer. Its dispatcher answers /installers
 * with the current installers list, /logs with a fixed ok reply, and any other path with a body
 * naming that path. setUp stores the server URL as API_URL and writes the key file that supplies
 * keycode KEY-1. tearDown removes the key file and every file a test may download. Tests compare
 * received() lines against expected lists, so the order and number of server calls are part of
 * each check.
 */
package com.lorrirex.updater

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import com.google.gson.Gson
import com.lorrirex.updater.lib.*
import com.lorrirex.updater.lib.data.Installer
import com.lorrirex.updater.lib.data.InstallerResponse
import java.io.File
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences(PREFS_UPDATER, Context.MODE_PRIVATE)
    private val server = MockWebServer()
    private val keyFile = File("/sdcard/Documents/.FMT-API-KEY")
    /**
     * Lists every file name a test downloads or installs, including the backup copy, so that
     * tearDown can delete them between tests.
     */
    private val downloads = listOf("new.apk", "same.apk", "lower.apk", "forced.apk", "later.apk",
        "failed.apk", "up.apk", "update.apk", "broken.apk", "Backup/com.lorrirex.updater.apk")
    /**
     * Each test replaces this list before calling check, and the dispatcher serialises whichever
     * list is current.
     */
    private var installers = listOf<Installer>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // The path includes the query string, so /installers is matched by prefix while
                // /logs must match exactly.
                request.path!!.startsWith("/installers") ->
                    MockResponse().setBody(Gson().toJson(InstallerResponse("ok", installers)))
                request.path == "/logs" -> MockResponse().setBody("""{"status":"ok","message":"saved"}""")
                else -> MockResponse().setBody("content of ${request.path}")
            }
        }
        server.start()
        // commit is used rather than apply so the URL is stored before any Updater is built.
        pref.edit().putString(API_URL, server.url("/").toString()).commit()
        keyFile.parentFile!!.mkdirs()
        val key = """{"PRODUCT_KEY":"KEY-1"}"""
        // The key file holds the Base64 of the JSON, written reversed.
        keyFile.writeText(Base64.getEncoder().encodeToString(key.toByteArray()).reversed())
    }

    @After
    fun tearDown() {
        server.shutdown()
        keyFile.delete()
        downloads.forEach { File("/sdcard/Download/$it").delete() }
    }

    private fun installer(id: Long, packageName: String, version: String, file: String,
                          scheduleAt: String? = null, forceDowngrade: Int? = null, hash: String = "") =
        Installer(id, "KEY-1", packageName, "v$version", version, server.url("/files/$file").toString(),
            file, hash, scheduleAt, forceDowngrade)

    /**
     * Takes exactly requestCount recorded requests in arrival order and pairs each path with its
     * URL-decoded body, which is empty for GETs and leaves a trailing space.
     */
    private fun received() = (1..server.requestCount).map {
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        request.path + " " + URLDecoder.decode(request.body.readUtf8(), "UTF-8")
    }

    @Test
    fun startSchedulesAlarmThatAsksServerForInstallers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A single child under content shows that setContentView inflated the layout.
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)

        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // 30 min × 60 s × 1000 ms = 1,800,000 ms between repeats.
        assertEquals(30 * 60 * 1000L, alarm.interval)
        assertEquals(OnAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Sending the PendingIntent and idling the main looper delivers the broadcast. check then
        // runs on its own thread, which is why takeRequest waits up to 10 seconds.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/installers?keycode=KEY-1", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun checkDownloadsOnlyWhatItMayInstall() {
        val self = app.packageName // installed at versionCode 1
        // Expected outcomes: the absent package, the forced downgrade and the past-scheduled
        // version 2 are downloaded. The same version, the lower version, the future schedule and
        // the remembered failed.apk are skipped.
        installers = listOf(
            installer(1, "com.example.absent", "1", "new.apk"),
            installer(2, self, "1", "same.apk"),
            installer(3, self, "0", "lower.apk"),
            installer(4, self, "0", "forced.apk", forceDowngrade = 1),
            installer(5, self, "2", "later.apk", scheduleAt = "2999-01-01 00:00:00"),
            installer(6, self, "2", "failed.apk"),
            installer(7, self, "2", "up.apk", scheduleAt = "2000-01-01 00:00:00"))
        pref.edit().putString(LAST_ERROR_FILE, "failed.apk").commit()

        Updater(app).check()

        // Every downloaded body is "content of …" while the hash is empty, so each download is
        // followed by this mismatch log without an installer_id.
        val log = "/logs keycode=KEY-1&message=File md5 hash not match"
        assertEquals(listOf("/installers?keycode=KEY-1 ", "/files/new.apk ", log, "/files/forced.apk ", log,
            "/files/up.apk ", log), received())
        // The mismatching file is still left on disk.
        assertEquals("content of /files/up.apk", File("/sdcard/Download/up.apk").readText())
    }

    @Test
    fun logPostsMessageAndSurvivesMissingServer() {
        val updater = Updater(app)
        updater.log("hello", installer(9, "com.example", "1", "x.apk"))
        assertEquals(listOf("/logs keycode=KEY-1&installer_id=9&message=hello"), received())

        // With the server gone, this call must not throw; the test passes only if the connection
        // failure is absorbed.
        server.shutdown()
        updater.log("nobody listens")
    }

    /**
     * Places the content in Download and builds an installer carrying that content's MD5. It sets
     * MODE_TO_UPGRADE and calls onFinishDownload directly, skipping the check and download steps.
     */
    private fun install(file: String, content: File) {
        File("/sdcard/Download/$file").also { it.parentFile!!.mkdirs(); content.copyTo(it, true) }
        // BigInteger(1, …) keeps the digest positive, and %032x pads it back to 32 hex digits, so
        // leading zero bytes are not lost.
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(content.readBytes()))
        val installer = installer(8, app.packageName, "2", file, hash = "%032x".format(md5))
        installer.mode = MODE_TO_UPGRADE
        onFinishDownload(Updater(app), installer, "/sdcard/Download/")
        // Whatever the install outcome, a backup larger than 1024 bytes must exist and exactly one
        // broadcast must have reached the backup receiver.
        assertTrue(File("/sdcard/Download/Backup/com.lorrirex.updater.apk").length() > 1024)
        assertEquals(ComponentName("com.lorrirex.fmt", "com.lorrirex.fmt.receiver.BackupDatabaseReceiver"),
            shadowOf(app).broadcastIntents.single().component)
    }

    @Test
    fun upgradeInstallsAndLaunches() {
        install("update.apk", File("target/updater.apk"))
        assertTrue(received().contains("/logs keycode=KEY-1&installer_id=8&message=upgrade success"))
    }

    @Test
    fun failedLaunchRestoresBackupAndRemembersFile() {
        // pom.xml is not an APK, so launching fails. The updater must then log the failure,
        // restore the backup and store broken.apk as LAST_ERROR_FILE, which later checks skip.
        install("broken.apk", File("pom.xml"))
        val logs = received()
        assertTrue(logs.contains("/logs keycode=KEY-1&installer_id=8&message=install fail to run!"))
        assertTrue(logs.contains("/logs keycode=KEY-1&installer_id=8&message=Restore backup!"))
        assertEquals("broken.apk", pref.getString(LAST_ERROR_FILE, ""))
    }
}
