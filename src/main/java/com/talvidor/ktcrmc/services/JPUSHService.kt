/*
 * An empty subclass of JPush's JCommonService that adds no behavior of its own.
 */
package com.talvidor.ktcrmc.services

import cn.jpush.android.service.JCommonService

class JPUSHService : JCommonService() {

}
