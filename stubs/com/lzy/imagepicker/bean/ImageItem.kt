// Stand-in for ImagePicker's ImageItem: a picked image's file path.
package com.lzy.imagepicker.bean

import java.io.Serializable

class ImageItem(var path: String) : Serializable
