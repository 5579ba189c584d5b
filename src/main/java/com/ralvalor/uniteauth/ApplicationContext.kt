/*
 * Keeps the Application as a process-wide Context that singletons such as UacPreference and
 * UniteAuthConfig read through getContext, and starts Soter setup on an IO coroutine from
 * onCreate. The Soter result is written into UacPreference, and initSoter can also be called
 * directly once initAppJob has completed.
 */
package com.ralvalor.uniteauth

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.utils.SafeCardUtil
import com.ralvalor.uniteauth.utils.UacConstant
import com.tencent.soter.wrapper.SoterWrapperApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 应用入口：保存全局Context，启动安全卡和Soter的初始化
 */
class ApplicationContext : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before SafeCardUtil.init and the coroutine launch because both paths read it;
        // reading the lateinit before this throws.
        context = this
        SafeCardUtil.getInstance().init(this)
        initAppJob = MainScope().launch(Dispatchers.IO) {
            initSoter()
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context

        /**
         * 应用启动时的初始化工作，首次请求前需等待其完成
         */
        @JvmStatic
        lateinit var initAppJob: Job
            private set

        @JvmStatic
        fun getContext(): Context = context

        /**
         * 初始化Soter，并记录是否支持
         */
        @JvmStatic
        fun initSoter() {
            // UacPreference.getInstance builds its SharedPreferences from getContext on first use,
            // so context must already be set.
            val isSupport = SoterWrapperApi.init(context, UacConstant.TENCENT_SOTER_SCENE)
            UacPreference.getInstance().setSupportTencentSoter(isSupport)
        }
    }
}
