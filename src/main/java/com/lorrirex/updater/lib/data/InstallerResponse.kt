package com.lorrirex.updater.lib.data

data class InstallerResponse(
    val status: String = "",
    val result: List<Installer> = arrayListOf()
)
