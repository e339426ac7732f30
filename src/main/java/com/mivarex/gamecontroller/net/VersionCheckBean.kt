/*
 * Holds a reply with a Code, a Message and a nested data record giving a file's URL, length,
 * description and KeyWords; toString prints every field.
 */
package com.mivarex.gamecontroller.net

class VersionCheckBean(var Code: Int, var Message: String, var Data: data) {

    class data (var Description: String, var FileUrl: String, var FileLen: Int, var KeyWords: String) {
        override fun toString(): String {
            return "data(Description='$Description', FileUrl='$FileUrl', FileLen='$FileLen', KeyWords='$KeyWords')"
        }
    }

    override fun toString(): String {
        return "VersionCheckBean(Code=$Code, Message='$Message', Data=$Data)"
    }
}
