package com.veltetia.player.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.ui.theme.TextHint
import com.veltetia.player.ui.theme.TextPrimary
import com.veltetia.player.ui.theme.TextSecondary

// Static composable lambdas shared by the account screen.
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$AccountScreenKt` {
    /**
     * Every lambda here captures no state. Each one is created once, and the same instance is
     * handed to its call site on every recomposition, so an unchanged parameter stays equal.
     * Adding a captured value to any of them ends that reuse. The receiver type of each field must
     * match the slot it fills: RowScope for button content, ColumnScope for content placed in a
     * column, and no receiver for label, title or placeholder slots. Changing a receiver breaks
     * the caller's type.
     */
    internal val `lambda$592896066`: @Composable () -> Unit =
        {
            Text("确认登录电脑端")
        }

    internal val `lambda$-1322820369`: @Composable () -> Unit =
        {
            Text("退出该设备")
        }

    internal val `lambda$-1327409029`: @Composable (RowScope.() -> Unit) =
        {
            Text("确认登录")
        }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts. "返回" is the text a screen reader
     * speaks, because the icon shows no visible label.
     */
    internal val `lambda$507162289`: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = TextPrimary)
        }

    internal val `lambda$1692634621`: @Composable (RowScope.() -> Unit) =
        {
            Text("取消")
        }

    /**
     * The color 0xFFFF8A80 marks each exit or remove action and is written out separately in every
     * lambda that uses it. Changing it here leaves the others as they are.
     */
    internal val `lambda$930984`: @Composable (RowScope.() -> Unit) =
        {
            Text("退出", color = Color(0xFFFF8A80))
        }

    internal val `lambda$20472106`: @Composable (RowScope.() -> Unit) =
        {
            Text("取消")
        }

    internal val `lambda$-914160881`: @Composable () -> Unit =
        {
            Text("退出其他设备")
        }

    /**
     * The confirmation copy tells the user every device except this one is signed out at once. The
     * action itself is supplied by the caller, not by this text.
     */
    internal val `lambda$880024464`: @Composable () -> Unit =
        {
            Text("除本机外的所有设备都会立即退出登录，确定继续？", fontSize = 13.sp)
        }

    internal val `lambda$-773086877`: @Composable (RowScope.() -> Unit) =
        {
            Text("退出", color = Color(0xFFFF8A80), fontSize = 11.sp)
        }

    internal val `lambda$758229768`: @Composable (RowScope.() -> Unit) =
        {
            Text("全部退出", color = Color(0xFFFF8A80))
        }

    internal val `lambda$51633162`: @Composable (RowScope.() -> Unit) =
        {
            Text("取消")
        }

    internal val `lambda$1919581439`: @Composable (RowScope.() -> Unit) =
        {
            Text("个人设置", fontSize = 11.sp)
        }

    internal val `lambda$1737292487`: @Composable (RowScope.() -> Unit) =
        {
            Text("返回", fontSize = 12.sp)
        }

    internal val `lambda$1773055792`: @Composable (RowScope.() -> Unit) =
        {
            Text("刷新", fontSize = 12.sp)
        }

    internal val `lambda$1589128418`: @Composable (RowScope.() -> Unit) =
        {
            Text("立即下单", fontSize = 11.sp)
        }

    /**
     * Several fields hold an identical "手机号" label. Each is a separate instance, so editing this
     * one does not change the others.
     */
    internal val `lambda$-691265839`: @Composable () -> Unit =
        {
            Text("手机号")
        }

    internal val `lambda$-2135708472`: @Composable () -> Unit =
        {
            Text("密码")
        }

    internal val `lambda$-1469712573`: @Composable (RowScope.() -> Unit) =
        {
            Text("登录 / 注册")
        }

    internal val `lambda$-1366256712`: @Composable (RowScope.() -> Unit) =
        {
            Text("移除头像", color = Color(0xFFFF8A80), fontSize = 11.sp)
        }

    internal val `lambda$1248448728`: @Composable (RowScope.() -> Unit) =
        {
            Text("忘记密码", fontSize = 12.sp)
        }

    internal val `lambda$1992591823`: @Composable (RowScope.() -> Unit) =
        {
            Text("老账号用邮箱验证码登录", fontSize = 12.sp)
        }

    internal val `lambda$81695618`: @Composable (RowScope.() -> Unit) =
        {
            Text("去补全", fontSize = 12.sp)
        }

    internal val `lambda$-605375527`: @Composable () -> Unit =
        {
            Text("卡密")
        }

    internal val `lambda$1920500675`: @Composable (RowScope.() -> Unit) =
        {
            Text("兑换")
        }

    internal val `lambda$2060145727`: @Composable (RowScope.() -> Unit) =
        {
            Text("取消", color = TextSecondary, fontSize = 12.sp)
        }

    /**
     * Both binding rows receive fixed status text only; no action is passed to them in this
     * lambda.
     */
    internal val `lambda$1044958082`: @Composable (ColumnScope.() -> Unit) =
        {
            SettingLabel("账号绑定")
            BindingRow("手机号绑定", "暂未开放")
            BindingRow("微信绑定", "暂未开放")
        }

    internal val `lambda$576378152`: @Composable (RowScope.() -> Unit) =
        {
            Text("退出", color = Color(0xFFFF8A80), fontSize = 11.sp)
        }

    internal val `lambda$918998567`: @Composable (RowScope.() -> Unit) =
        {
            Text("登录")
        }

    internal val `lambda$1792607448`: @Composable (ColumnScope.() -> Unit) =
        {
            Text("我的订单", color = TextHint, fontSize = 10.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // maxLines = 1 keeps this text on a single line next to the arrow instead of
                // wrapping inside the Row.
                Text(
                    "查看",
                    color = TextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // A null content description marks the arrow as decorative, so accessibility
                // services read only the "查看" text beside it.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(12.dp),
                    tint = TextHint,
                )
            }
        }

    /**
     * The placeholder shows only the expected shape: four groups of four characters joined by
     * hyphens, 19 characters in all. Nothing in this lambda parses or checks what is typed.
     */
    internal val `lambda$-834165478`: @Composable () -> Unit =
        {
            Text("XXXX-XXXX-XXXX-XXXX")
        }

    internal val `lambda$1131071088`: @Composable (ColumnScope.() -> Unit) =
        {
            Text("正在读取登录设备…", color = TextHint, fontSize = 11.sp)
        }

    internal val `lambda$615806606`: @Composable (RowScope.() -> Unit) =
        {
            Text("重置密码")
        }

    internal val `lambda$-1798130853`: @Composable (RowScope.() -> Unit) =
        {
            Text("返回登录", fontSize = 12.sp)
        }

    internal val `lambda$-660061000`: @Composable () -> Unit =
        {
            Text("手机号")
        }

    internal val `lambda$-374925097`: @Composable () -> Unit =
        {
            Text("手机号")
        }

    internal val `lambda$-610168577`: @Composable (RowScope.() -> Unit) =
        {
            Text("获取验证码")
        }

    internal val `lambda$-1821355049`: @Composable (RowScope.() -> Unit) =
        {
            Text("立即开通", fontSize = 11.sp)
        }

    internal val `lambda$-895304480`: @Composable (RowScope.() -> Unit) =
        {
            Text("获取验证码")
        }

    internal val `lambda$2126672765`: @Composable () -> Unit =
        {
            Text("验证码")
        }

    /**
     * The 8-64 length and letters-plus-digits rule is display text only. The same wording appears
     * in two other password fields, so a rule change needs all three edited.
     */
    internal val `lambda$-2065266511`: @Composable () -> Unit =
        {
            Text("密码（8-64 位，含字母和数字）")
        }

    internal val `lambda$-945196903`: @Composable () -> Unit =
        {
            Text("邮箱")
        }

    internal val `lambda$-1180440383`: @Composable (RowScope.() -> Unit) =
        {
            Text("获取验证码")
        }

    internal val `lambda$406513522`: @Composable () -> Unit =
        {
            Text("邮箱")
        }

    internal val `lambda$1841536862`: @Composable () -> Unit =
        {
            Text("邮箱验证码")
        }

    internal val `lambda$-1825690009`: @Composable (ColumnScope.() -> Unit) =
        {
            Text("暂无登录设备记录", color = TextHint, fontSize = 11.sp)
        }

    internal val `lambda$-1209858802`: @Composable () -> Unit =
        {
            Text("密码（8-64 位，含字母和数字）")
        }

    internal val `lambda$425007602`: @Composable (RowScope.() -> Unit) =
        {
            Text("积分中心 ›", color = TextHint, fontSize = 10.sp)
        }

    internal val `lambda$731137241`: @Composable (RowScope.() -> Unit) =
        {
            Text("扫码下单", fontSize = 11.sp)
        }

    internal val `lambda$1362004795`: @Composable (RowScope.() -> Unit) =
        {
            Text("关闭")
        }

    internal val `lambda$-1102563368`: @Composable (RowScope.() -> Unit) =
        {
            Text("复制", fontSize = 12.sp)
        }

    internal val `lambda$330670703`: @Composable (RowScope.() -> Unit) =
        {
            Text("登录")
        }

    internal val `lambda$900942509`: @Composable (RowScope.() -> Unit) =
        {
            Text("保存并完成")
        }

    internal val `lambda$-203608803`: @Composable (RowScope.() -> Unit) =
        {
            Text("更换", fontSize = 12.sp)
        }

    internal val `lambda$-1230332806`: @Composable () -> Unit =
        {
            Text("手机号")
        }

    internal val `lambda$-1883158628`: @Composable () -> Unit =
        {
            Text("邮箱验证码")
        }

    internal val `lambda$-2083266756`: @Composable (RowScope.() -> Unit) =
        {
            Text("用手机号密码登录", fontSize = 12.sp)
        }

    internal val `lambda$-1494994705`: @Composable () -> Unit =
        {
            Text("邮箱")
        }

    internal val `lambda$1926564637`: @Composable (RowScope.() -> Unit) =
        {
            Text("已有账号，去登录", fontSize = 12.sp)
        }

    internal val `lambda$1592915550`: @Composable (RowScope.() -> Unit) =
        {
            Text("扫一扫", fontSize = 12.sp)
        }

    internal val `lambda$45534800`: @Composable (RowScope.() -> Unit) =
        {
            Text("注册")
        }

    internal val `lambda$976785328`: @Composable () -> Unit =
        {
            Text("新密码（8-64 位，含字母和数字）")
        }
}
