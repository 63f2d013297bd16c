/*
 * Holds one device's access token, app key, API URL and authorization URL.
 */
package app.oblatix.entity

data class OblatixInitEntity (
    var accessToken:String = "",
    var appKey: String = "",
    var apiUrl: String = "",
    var authUrl: String = "",
)
