/*
 * Shows a warning screen for risky apps whose package names arrive as one comma-separated intent
 * extra. onCreate reads the extra and either shows a verification-failed message with the app list
 * hidden, or sets up a grid with one column per name, capped at four. AppInfoAdapter turns each
 * package name into a label and icon through the activity's package manager, and falls back to the
 * bare name for apps that are not installed. AppInfoItemDecoration insets each cell so icons keep
 * a fixed gap across the row.
 */
package com.ralvalor.uniteauth.presenter

import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.utils.DisplayUtil

class RiskWarningActivity : UacBaseActivity() {

    /**
     * Raw comma-separated list from the launching intent; null or empty means no risky app was
     * named.
     */
    private var riskAppPackageNames : String? = null
    private lateinit var warningIcon : ImageView        // 图标
    private lateinit var riskDescription : TextView     // 风险描述
    private lateinit var riskAppTips : TextView         // 多个风险应用提示
    private lateinit var riskAppRecyclerView : RecyclerView // 风险应用展示列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_risk_warning)

        riskAppPackageNames = intent.getStringExtra("risk_app_package_names")
        // 准备风险监控的UI
        warningIcon = findViewById(R.id.iv_warning_icon)
        riskDescription = findViewById(R.id.tv_risk_description)
        riskAppTips = findViewById(R.id.tv_multi_risk_app_tips)
        riskAppRecyclerView = findViewById(R.id.rv_risk_app_info)

        // “我已知晓”按钮，点击退出
        findViewById<Button>(R.id.bt_known)
                .setOnClickListener { finish() }

        // In the empty case the failure text replaces the list. The list views become INVISIBLE,
        // so they still take layout space, and the icon moves down 130dp.
        if (riskAppPackageNames.isNullOrEmpty()) {
            riskDescription.setText(R.string.uac_app_verify_failed)
            riskAppTips.visibility = View.INVISIBLE
            riskAppRecyclerView.visibility = View.INVISIBLE
            (warningIcon.layoutParams as ConstraintLayout.LayoutParams).topMargin = DisplayUtil.dp2px(this, 130)
            // Assigning the params back makes the view re-apply them, so the new top margin takes
            // effect.
            warningIcon.layoutParams = warningIcon.layoutParams

        } else {
            // Empty pieces are dropped, so "a,,b," yields two names.
            val packageNameList = riskAppPackageNames!!.split(",").filter { it.isNotEmpty() }

            riskDescription.setText(R.string.uac_exist_risk_app)
            // The column count is the number of names, up to four. For example, 2 names give 2
            // columns, and 7 names give 4 columns over two rows.
            val gridLayoutManager = GridLayoutManager(this, if (packageNameList.size > 4) 4 else packageNameList.size)
            riskAppRecyclerView.setHasFixedSize(true)
            riskAppRecyclerView.layoutManager = gridLayoutManager
            riskAppRecyclerView.adapter = AppInfoAdapter(packageNameList)
            riskAppRecyclerView.addItemDecoration(AppInfoItemDecoration())

        }
    }

    private class AppInfoItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Every cell gets the same width, which is the total of icons plus gaps divided by the
         * column count. The insets then place each icon where an evenly gapped row would put it.
         * Example with 4 columns in dp: the cell width is (4*64+3*21)/4 = 79.75. Column 1 spans
         * 79.75–159.5 while its icon spans 85–149, giving left 5 and right 10 after truncation.
         * Column 0 gets left 0, and column 3 gets right 0.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            Log.d("AppInfoItemDecoration", "getItemOffsets")
            // The layout position, not the adapter position, decides the row and column.
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams
            // position 记录当前View在RecyclerView中的位置，从 0 开始
            val position = layoutParams.viewLayoutPosition
            // The cast relies on the grid manager set in onCreate; spanCount gives the column
            // count.
            val layoutManager = parent.layoutManager as GridLayoutManager
            val colNum = layoutManager.spanCount
            // 给首行以外的View增加上间距
            if (position >= colNum) {
                outRect.top = DisplayUtil.dp2px(parent.context, 10)
            }
            val colIndex = position % colNum
            // 每个应用图标的宽度
            val viewWidth = DisplayUtil.dp2px(parent.context, 64)
            // 应用图标之间的间距
            val spaceDistance = DisplayUtil.dp2px(parent.context, 21)
            // 每个网格的宽度
            val gridWidth = (viewWidth * colNum + spaceDistance * (colNum -1)).toFloat() / colNum
            // 当前网格的左边位置和右边位置
            val startGridX = colIndex * gridWidth
            val endGridX = startGridX + gridWidth

            // 当前图标的左边起始位置和右边结束位置
            val startViewX = colIndex * (viewWidth + spaceDistance)
            val endViewX = startViewX + viewWidth
            outRect.left = (startViewX - startGridX).toInt()
            outRect.right = (endGridX - endViewX).toInt()

            Log.d("AppInfoItemDecoration", "position = $position , left = ${outRect.left}, right = ${outRect.right}")
        }
    }

    /**
     * Views are looked up once per holder. Both are nullable, so an item layout lacking either id
     * is simply skipped on bind.
     */
    private class AppInfoViewHolder(itemView : View): RecyclerView.ViewHolder(itemView) {
        val appIcon: ImageView? = itemView.findViewById(R.id.iv_app_icon)
        val appName: TextView? = itemView.findViewById(R.id.tv_app_name)
    }

    /**
     * This is an inner class so binding can use the activity's packageManager.
     */
    private inner class AppInfoAdapter(val packageNameList: List<String>) : RecyclerView.Adapter<AppInfoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppInfoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.uac_item_app_info, parent, false)
            return AppInfoViewHolder(view)
        }

        override fun getItemCount(): Int {
            return packageNameList.size
        }

        override fun onBindViewHolder(holder: AppInfoViewHolder, position: Int) {
            val packageName = packageNameList[position]
            // A name that is not installed throws NameNotFoundException. Setting a null drawable
            // also clears any icon left over from a recycled holder.
            val appInfo = try {
                packageManager.getApplicationInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                // 已卸载的应用只显示包名
                holder.appName?.text = packageName
                holder.appIcon?.setImageDrawable(null)
                return
            }
            // Installed apps show their user-visible label and icon instead of the package name.
            holder.appName?.text = appInfo.loadLabel(packageManager)
            holder.appIcon?.setImageDrawable(appInfo.loadIcon(packageManager))
        }
    }
}
