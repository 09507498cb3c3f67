package ro.gallario.app

/** band: default content type per item — null. */
private object TablesBandDefaultNull : (TableSum) -> Nothing? { override fun invoke(x: TableSum): Nothing? = null }
