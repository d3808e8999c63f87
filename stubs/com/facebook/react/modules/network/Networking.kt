// Stand-in for React Native's networking (part of the Expo host, which cannot run here): the
// networking module keeps its own OkHttp client, and the provider one shared client.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

class NetworkingModule {
  private val client: OkHttpClient = OkHttpClient()
}

object OkHttpClientProvider {
  private val client by lazy { OkHttpClient() }

  fun getOkHttpClient(): OkHttpClient = client
}
