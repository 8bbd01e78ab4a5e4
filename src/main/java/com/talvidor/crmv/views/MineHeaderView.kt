/*
 * A profile header that shows company, contact, phone, order count and order total, and lets the
 * user hide them behind masked text. The eye icon flips the open flag and rewrites every text
 * field from cached raw values, either as stored or masked. setContactInfo and setOrderInfo update
 * those caches and render them using whichever state is current, so they can be called before or
 * after a toggle. The layout is inflated and all child views are looked up in initLayout, which
 * both constructors call before any setter can run.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.talvidor.ktcrmc.R
import java.math.BigDecimal

class MineHeaderView: RelativeLayout {
    /**
     * True shows the plain values and false shows masked ones; the header starts unmasked.
     */
    private var open: Boolean=true
    private var avatarClickHandler:(()->Unit)?=null
    /**
     * The raw values are kept here, not read back from the TextViews, because while masked those
     * views only hold stars and could not restore the real text.
     */
    private var company:String=""
    private var user:String=""
    private var phone:String=""
    private var avatarImageView: ImageView?=null
    private var num:Int=0
    /**
     * Holds the total already rounded to two decimals by setOrderInfo.
     */
    private var money:Double=0.0
    private var companyName: TextView?=null
    private var userName: TextView?=null
    private var phoneName: TextView?=null
    private var orderNum: TextView?=null
    private var orderMoney: TextView?=null
    private var eye: ImageView?=null
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context)
                .inflate(R.layout.mine_header_view, this)
        avatarImageView = findViewById(R.id.avatar_image_view)
        avatarImageView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The handler is read at click time, so bindAvatarClick may be called at any
                // point; while it is null a click does nothing.
                avatarClickHandler?.invoke()
            }
        })
        companyName=findViewById(R.id.commpanyName)
        userName=findViewById(R.id.userName)
        phoneName=findViewById(R.id.phoneName)
        orderNum=findViewById(R.id.orderNum)
        orderMoney=findViewById(R.id.orderMoney)
        eye=findViewById(R.id.eye)
        eye?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                //状态切换
                open=!open
                // Both branches rewrite all five fields so that a toggle also refreshes values set
                // while in the other state.
                if(open){
                    eye?.setImageResource(R.mipmap.icon_02)
                    companyName?.setText(company)
                    userName?.setText(user)
                    phoneName?.setText(phone)
                    orderNum?.setText(num.toString())
                    // Going through BigDecimal with toPlainString avoids the exponent form that
                    // Double.toString uses for large numbers, so 1.0E7 is shown as 10000000.
                    orderMoney?.setText(BigDecimal(money.toString()).toPlainString())
                }else{
                    eye?.setImageResource(R.mipmap.icon_02_2)
                    companyName?.setText(getHalfAblockTextForCompany(company))
                    userName?.setText(getHalfAblockTextForName(user))
                    phoneName?.setText(getHalfAblockTextForPhone(phone))
                    orderNum?.setText("******")
                    orderMoney?.setText("******")
                }
            }

        })
    }
    /**
     * Keeps the last four characters and stars the rest, so "ABCDEFG" gives "***DEFG". Text of
     * four characters or fewer is returned unchanged, and empty text gives an empty string.
     */
    fun getHalfAblockTextForCompany(text:String):String{
        var dest=""
        for (i in 0..text.length-1){
            if (i<text.length-4){
                dest+="*"
            }else{
                dest+=text[i]
            }
        }
        return dest
    }
    /**
     * Keeps only the first character, so "Alice" becomes "A****"; empty input yields an empty
     * string.
     */
    private fun getHalfAblockTextForName(name: String):String {
        var dest = ""
        for (i in 0..name.length - 1) {
            if (i != 0) {
                dest += "*"
            } else {
                dest += name[i]
            }
        }
        return dest
    }
    /**
     * Keeps the first three and last four characters, so "13812345678" becomes "138****5678".
     * Input of seven characters or fewer has nothing masked.
     */
    private fun getHalfAblockTextForPhone(name: String):String {
        var dest = ""
        for (i in 0..name.length - 1) {
            if (i <3||i>name.length-5) {
                dest += name[i]
            } else {
                dest += "*"
            }
        }
        return dest
    }
    fun setContactInfo(companyNameStr:String,contactName:String,phone:String){
        company=companyNameStr
        user=contactName
        this.phone=phone
        companyName?.setText(if(open) company else getHalfAblockTextForCompany(company))
        userName?.setText(if(open) user else getHalfAblockTextForName(user))
        phoneName?.setText(if(open) phone else getHalfAblockTextForPhone(phone))
    }
    fun setOrderInfo(num: Int,money:Double){
        this.num=num
        this.money=BigDecimal(money.toString()).divide(BigDecimal("1"),2,BigDecimal.ROUND_HALF_UP).toDouble()
        orderNum?.setText(if(open) num.toString() else "******")
        orderMoney?.setText(if(open) BigDecimal(this.money.toString()).toPlainString() else "******")
    }
    fun setAvatar(path: String) {
        // Glide crops the image to a circle and shows the default avatar while it loads and if the
        // load fails.
        Glide.with(context)
            .load(path)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .error(R.mipmap.my_default_avatar_man)
            .placeholder(R.mipmap.my_default_avatar_man)
            .into(avatarImageView!!)
    }

    fun bindAvatarClick(handler: ()-> Unit) {
        avatarClickHandler = handler
    }
}
