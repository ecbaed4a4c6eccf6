package com.lorrirex.updater.lib.data

data class InstallerLogResponse(
    val status: String,
    val message: String
)
