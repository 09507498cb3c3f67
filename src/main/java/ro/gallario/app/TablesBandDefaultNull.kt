package ro.gallario.app

/** band: default content type per item — null. */
internal object TablesBandDefaultNull : (TableSum) -> Nothing? { override fun invoke(x: TableSum): Nothing? = null }
