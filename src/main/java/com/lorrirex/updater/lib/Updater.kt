package com.lorrirex.updater.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.Base64
import com.lorrirex.updater.OnAlarmReceiver
import com.lorrirex.updater.lib.data.Installer
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Updater(val context: Context) {
    private val keycode = findKeyCode()
    private val pref = context.getSharedPreferences(PREFS_UPDATER, Context.MODE_PRIVATE)
    private val service = Retrofit.Builder()
        .baseUrl(pref.getString(API_URL, "http://localhost/")!!)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(UpdaterService::class.java)

    fun check() {
        try {
            val installers = service.getInstallers(keycode).execute().body()?.result ?: return
            val lastErrorFile = pref.getString(LAST_ERROR_FILE, "")
            for (installer in installers) {
                if (installer.schedule_at?.asBasicDate()?.after(Date()) == true) {
                    println("Scheduled at ${installer.schedule_at}: ${installer.file}")
                    continue
                }
                if (installer.file == lastErrorFile) {
                    println("Failed before: ${installer.file}")
                    continue
                }
                val version = getPackageVersion(context, installer.package_name)
                val newVersion = installer.version_int.toInt()
                installer.mode = when {
                    version == -1 -> MODE_TO_INSTALL
                    newVersion > version -> MODE_TO_UPGRADE
                    newVersion < version && installer.force_downgrade == 1 -> MODE_TO_DOWNGRADE
                    else -> continue
                }
                val downloadPath = "/sdcard/Download/"
                val body = service.download(installer.download_url).execute().body() ?: continue
                File(downloadPath).mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(downloadPath + installer.file).use { input.copyTo(it) }
                }
                onFinishDownload(this, installer, downloadPath)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun log(message: String, installer: Installer? = null) {
        try {
            val response = service.log(keycode, installer?.id, message).execute().body()
            println("Log sent: ${response?.message}")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

fun setupAlarm(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val onAlarm = Intent(context, OnAlarmReceiver::class.java)
    onAlarm.action = "com.ex.Alarm"
    val pi = PendingIntent.getBroadcast(
        context, 0, onAlarm, PendingIntent.FLAG_UPDATE_CURRENT
    )
    val firstMillis = System.currentTimeMillis()
    val triggerTime = firstMillis + (60 * 1000)

    alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_HALF_HOUR, pi
    )

    println("Alarm Setup, launch at: " + basicDateFormat(triggerTime))
}

fun getFileHash(path: String): String {
    val digester = MessageDigest.getInstance("MD5")
    return HashUtils.getCheckSumFromFile(digester, path)
}

fun onFinishDownload(updater: Updater, installer: Installer, downloadPath: String) {
    val packageFile = downloadPath + installer.file

    if (installer.hash != getFileHash(packageFile)) {
        println("File md5 hash not match")
        updater.log("File md5 hash not match")
        return
    }

    if (installer.mode != MODE_TO_INSTALL) {
        if (!backupApk(installer.package_name, updater.context)) {
            println("Unable to backup: ${installer.package_name}")
            updater.log("Unable to backup", installer)
            return
        }
    }

    println("Begin installing")
    updater.log("Begin installing..")

    val backupDatabaseIntent = Intent()
    val BACKUP = "DB_backup"

    backupDatabaseIntent.putExtra(BACKUP, "1")
    backupDatabaseIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    backupDatabaseIntent.component = ComponentName("com.lorrirex.fmt", "com.lorrirex.fmt.receiver.BackupDatabaseReceiver")

    updater.context.sendBroadcast(backupDatabaseIntent)

    Thread.sleep(1000 * 420)

    val terminal = Terminal()

    val uninstall = terminal.execWithSu(arrayOf("pm uninstall ${shellQuote(installer.package_name)}"))
    println(uninstall)

    val install = terminal.execWithSu(arrayOf("pm install ${shellQuote("$downloadPath/${installer.file}")}"))
    println(install)
    if (install == "Success") {
        println("Success install ${downloadPath + installer.file}")
        updater.log("Success install")
    }

    val run = terminal.execWithSu(arrayOf("monkey -p ${shellQuote(installer.package_name)} 1"))
    println(run)
    if (run.contains("Events injected: 1")) {
        var runText = ""
        if (installer.mode == MODE_TO_INSTALL) {
            runText = "install"
        }
        if (installer.mode == MODE_TO_UPGRADE) {
            runText = "upgrade"
        }
        if (installer.mode == MODE_TO_DOWNGRADE) {
            runText = "downgrade"
        }
        updater.log("$runText success", installer)
    } else {
        updater.log("install fail to run!", installer)
        val backupPath = "/sdcard/Download/Backup/${installer.package_name}.apk"
        val restoreBackup = terminal.execWithSu(arrayOf("pm install ${shellQuote(backupPath)}"))
        println(restoreBackup)

        if (restoreBackup == "Success") {
            println("Restore backup: ${backupPath}")
            updater.log("Restore backup!", installer)
        }

        terminal.execWithSu(arrayOf("monkey -p ${shellQuote(installer.package_name)} 1"))

        val pref = updater.context.getSharedPreferences(
            PREFS_UPDATER,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putString(
            LAST_ERROR_FILE,
            installer.file
        ).commit()

        val lastErrorFile = pref.getString(LAST_ERROR_FILE, "")
        println("SharedPref Last Error File: $lastErrorFile")
    }
}

private fun shellQuote(value: String): String {
    return "'" + value.replace("'", "'\\''") + "'"
}

fun backupApk(packageName: String, context: Context): Boolean {
    val pm: PackageManager = context.packageManager
    val i = Intent(Intent.ACTION_MAIN, null)
    i.addCategory(Intent.CATEGORY_LAUNCHER)
    val apps = pm.queryIntentActivities(i, 0)
    for (ri: ResolveInfo in apps) {
        val appName = ri.activityInfo.applicationInfo.packageName
        if (appName == packageName) {
            try {
                val srcPath: String = ri.activityInfo.applicationInfo.publicSourceDir
                val sourceFile = File(srcPath)
                val dirPath = "/sdcard/Download/Backup"
                val dir = File(dirPath)
                if (!dir.isDirectory) {
                    dir.mkdirs()
                }
                val destPath = dir.path + "/" + packageName + ".apk"
                val backupFile = File(destPath)
                if (backupFile.isFile) {
                    backupFile.delete()
                }
                backupFile.createNewFile()
                val inStream: InputStream = FileInputStream(sourceFile)
                val out: OutputStream = FileOutputStream(backupFile)
                val buf = ByteArray(1024)
                var len: Int

                while (inStream.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                inStream.close()
                out.close()
                println("File copied.")
                return backupFile.length() > 1024
            } catch (ex: FileNotFoundException) {
                println(ex.message.toString() + " in the specified directory.")
            } catch (e: IOException) {
                println(e.message.toString())
            }
        }
    }
    return false
}

fun getPackageVersion(context: Context, packageName: String): Int {
    return try {
        val pi: PackageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        pi.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        println("Package not found")
        -1
    }
}

fun findKeyCode(): String {
    try {
        val byteString = File("/sdcard/Documents/.FMT-API-KEY").readText(Charsets.UTF_8).reversed()
        val data = Base64.decode(byteString, Base64.DEFAULT)
        val text = String(data, Charsets.UTF_8)
        val jsonData =JSONObject(text)
        return jsonData.getString("PRODUCT_KEY")

    } catch (e: Exception) {
        e.printStackTrace()
    }

    return ""
}

fun String.asBasicDate(): Date? {
    return parseBasicDate(this)
}

fun parseBasicDate(inputDate: String): Date? {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    try {
        return dateFormat.parse(inputDate)
    } catch (e: ParseException) {
        e.printStackTrace()
    }

    return null
}

fun basicDateFormat(millis: Long): String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    return simpleDateFormat.format(millis)
}

const val PREFS_UPDATER = ""
const val LAST_ERROR_FILE = "LAST_ERROR_FILE"
const val API_URL = "API_URL"
const val MODE_TO_INSTALL = 1
const val MODE_TO_UPGRADE = 2
const val MODE_TO_DOWNGRADE = 3
