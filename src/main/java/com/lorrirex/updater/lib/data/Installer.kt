package com.lorrirex.updater.lib.data

data class Installer(
    val id: Long,
    val keycode: String,
    val package_name: String,
    val version_name: String,
    val version_int: String,
    val download_url: String,
    val file: String,
    val hash: String,
    val schedule_at: String?,
    val force_downgrade: Int?
) {
    var mode: Int = 0
}
