package com.app.backup.backup.Activities

import com.app.backup.backup.Services.AllDocumentService

/**
 * The document backup screen for WhatsApp backup files found under the WhatsApp folder; they are
 * uploaded with type "whatsapp", which the upload service puts under WhatsappBackup/.
 */
class WhatsAppActivity : DocumentActivity() {
    override val uploadType = "whatsapp"
    override val fileType = "WhatsApp"
    override fun findFiles() = AllDocumentService().getWhatsAppBackupFromFolder("WhatsApp")
}
