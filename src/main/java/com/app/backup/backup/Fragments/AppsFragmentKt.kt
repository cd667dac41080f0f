package com.app.backup.backup.Fragments
