/*
 * Displays one image: Picasso loads the "url" extra, already prefixed by AffairActivity.showImage,
 * into the layout's single ImageView.
 */
package com.britetia.onepass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.britetia.alcword_pass.R
import com.squareup.picasso.Picasso

class AffairDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affair_detail)

        val url = intent.getStringExtra("url")

        val imageView = findViewById<ImageView>(R.id.imageView_affair_detail)

        Picasso.with(this).load(url).into(imageView)

    }
}
