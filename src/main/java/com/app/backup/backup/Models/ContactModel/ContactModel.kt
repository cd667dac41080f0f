/*
 * Holds a contact's name and phone number as an immutable value pair.
 */
package com.app.backup.backup.Models.ContactModel

data class ContactModel(
     val name:String,
     val phoneNumber:String,
)
