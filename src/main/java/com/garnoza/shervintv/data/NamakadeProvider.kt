package com.garnoza.shervintv.data

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .addInterceptor { chain ->
        chain.proceed(
            chain.request()
                .newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) StreamBoxTV/1.0.1")
                .header("Accept", "*/*")
                .build()
        )
    }
    .cookieJar(object : CookieJar {
        private val cookies = mutableMapOf<String, List<Cookie>>()
        override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
            this.cookies[url.host] = values
        }
        override fun loadForRequest(url: HttpUrl) = cookies[url.host].orEmpty().filter { it.matches(url) }
    })
    .build()
